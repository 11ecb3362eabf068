/*
 * Runs the upload module against a local HTTP server acting as the bucket a presigned URL names,
 * with files served by TestMediaProvider. A file goes through a fixed order. addFile registers its
 * uri, retrieveFile opens it and reports size and metadata, and initialize prepares uploads. Then
 * readNextFileChunk, md5CurrentFileChunk and putCurrentFileChunk repeat per part until the read
 * returns -1. The server checks each body's MD5 against Content-MD5 and records accepted parts for
 * comparison. Latches let a test hold a request open while it cancels.
 */
package com.mibetor.s3upload;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.net.Uri;
import android.provider.MediaStore.Images.Media;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.mibetor.appv4.RunningApp;
import com.mibetor.appv4.TestMediaProvider;
import com.mibetor.appv4.TestPromise;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ReactNativeS3UploadModuleTest {
  /** What the bucket received for one part. */
  private record Part(String path, String contentType, String contentMd5, byte[] body) {}

  /**
   * Appended on the server's handler thread and read on the test thread, hence a copy-on-write
   * list.
   */
  private final List<Part> parts = new CopyOnWriteArrayList<>();
  /**
   * Counted down when any request arrives; a test replaces it before a put to learn when that
   * request has reached the server.
   */
  private volatile CountDownLatch requested = new CountDownLatch(1);
  /**
   * Starts at zero so requests pass straight through; a latch of one keeps the handler waiting.
   * Both latches are volatile because the test thread replaces them while the handler thread reads
   * them.
   */
  private volatile CountDownLatch hold = new CountDownLatch(0);
  private HttpServer bucket;
  private RunningApp app;
  private ReactNativeS3UploadModule module;
  private TestMediaProvider media;

  /** The bucket a presigned URL names: it keeps each part, with an ETag made from it, unless its MD5 is wrong. */
  @Before
  public void startBucket() throws Exception {
    // Port 0 lets the system choose a free port, which put reads back through getAddress.
    bucket = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    bucket.createContext("/", exchange -> {
      requested.countDown();
      try {
        hold.await();
        byte[] body = exchange.getRequestBody().readAllBytes();
        // Content-MD5 is compared as the Base64 of the raw 16-byte digest; the ETag below uses the
        // same digest in hex, quoted.
        byte[] md5 = MessageDigest.getInstance("MD5").digest(body);
        String contentMd5 = exchange.getRequestHeaders().getFirst("Content-MD5");
        if (!Base64.getEncoder().encodeToString(md5).equals(contentMd5)) {
          byte[] error = "<Error><Code>BadDigest</Code></Error>".getBytes();
          exchange.sendResponseHeaders(400, error.length);
          exchange.getResponseBody().write(error);
        } else {
          parts.add(new Part(exchange.getRequestURI().toString(),
              exchange.getRequestHeaders().getFirst("Content-Type"), contentMd5, body));
          exchange.getResponseHeaders().add("ETag", "\"" + HexFormat.of().formatHex(md5) + "\"");
          // A length of -1 sends no response body.
          exchange.sendResponseHeaders(200, -1);
        }
      } catch (Exception e) {
        throw new RuntimeException(e);
      } finally {
        // Closed whatever happened, so a failed handler still ends the exchange for the client.
        exchange.close();
      }
    });
    bucket.start();
    // The server is up before the app launches; each test gets a new app, module and provider.
    app = RunningApp.launch();
    module = app.module("ReactNativeS3Upload");
    media = TestMediaProvider.install();
  }

  @After
  public void stopBucket() {
    bucket.stop(0);
  }

  private Uri addFile(String name, byte[] bytes) throws Exception {
    // Every file gets the same date and location columns, which retrieveFile turns into its
    // metadata.
    Uri uri = media.add(name, bytes, Media.DISPLAY_NAME, name, Media.DATE_TAKEN, 1500000000000L,
        Media.LATITUDE, 48.85, Media.LONGITUDE, 2.35);
    TestPromise added = new TestPromise();
    module.addFile(uri.toString(), added);
    // Waits so the module knows the file before any retrieve.
    added.value();
    return uri;
  }

  private Map<String, Object> retrieve(Uri uri) throws Exception {
    TestPromise retrieved = new TestPromise();
    module.retrieveFile(uri.toString(), retrieved);
    return retrieved.<ReadableMap>value().toHashMap();
  }

  private int readNextChunk(Uri uri, int bytes) throws Exception {
    TestPromise read = new TestPromise();
    module.readNextFileChunk(uri.toString(), bytes, read);
    return read.value();
  }

  private TestPromise put(Uri uri, int partNumber, String contentMd5) {
    WritableMap config = Arguments.createMap();
    config.putString("srcUri", uri.toString());
    // The part number goes in the URL's query, which the server records as the part's path, and
    // also in the config.
    config.putString("url", "http://127.0.0.1:" + bucket.getAddress().getPort() + "/bucket/key?partNumber=" + partNumber);
    config.putInt("partNumber", partNumber);
    config.putString("contentType", "image/jpeg");
    config.putString("contentMD5", contentMd5);
    TestPromise promise = new TestPromise();
    module.putCurrentFileChunk(config, promise);
    return promise;
  }

  private Object[] event(Object[] event) {
    return new Object[] {event[0], ((ReadableMap) event[1]).toHashMap()};
  }

  @Test
  public void retrievesTheFileWithItsSizeAndMetadata() throws Exception {
    Uri uri = addFile("photo.jpg", new byte[10]);
    // DATE_TAKEN of 1500000000000 ms comes back as created 1500000000, in seconds; fileSize is a
    // double.
    assertEquals(Map.of("fileSize", 10.0, "metadata", Map.of("filename", "photo.jpg",
        "exif", Map.of("created", 1500000000, "gpsLatitude", 48.85, "gpsLongitude", 2.35))), retrieve(uri));
    // Retrieving emits two progress events, at 50 and then 100.
    for (double progress : new double[] {50, 100}) {
      assertArrayEquals(new Object[] {"UploadProgress", Map.of("type", "retrieve", "uri", uri.toString(),
          "progress", progress)}, event(app.nextEvent()));
    }

    TestPromise props = new TestPromise();
    module.getProps(uri.toString(), props);
    assertEquals(Map.of("prio", 10.0, "fileSize", 10.0), props.<ReadableMap>value().toHashMap());
  }

  @Test
  public void uploadsTheFileChunkByChunk() throws Exception {
    byte[] bytes = "0123456789".getBytes();
    Uri uri = addFile("photo.jpg", bytes);
    // The two retrieve progress events are consumed so the next event read is the first upload
    // progress.
    retrieve(uri);
    app.nextEvent();
    app.nextEvent();
    TestPromise initialized = new TestPromise();
    // A put before initialize is rejected as cancelled, as the last test shows.
    module.initialize(initialized);
    initialized.value();

    int partNumber = 0;
    // 10 bytes read 4 at a time give chunks of 4, 4 and 2, then -1; for part 3 the copy is bytes 8
    // to 10, "89".
    for (int length; (length = readNextChunk(uri, 4)) != -1; ) {
      byte[] chunk = Arrays.copyOfRange(bytes, 4 * partNumber, 4 * partNumber + length);
      String md5 = Base64.getEncoder().encodeToString(MessageDigest.getInstance("MD5").digest(chunk));
      TestPromise md5Promise = new TestPromise();
      module.md5CurrentFileChunk(uri.toString(), md5Promise);
      // The module's digest string ends in a newline, so one is appended before comparing.
      assertEquals(md5 + "\n", md5Promise.value());

      partNumber++;
      TestPromise uploaded = put(uri, partNumber, md5);
      // The reported eTag is the server's header as sent, quotes included.
      String eTag = "\"" + HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(chunk)) + "\"";
      assertEquals(Map.of("eTag", eTag), uploaded.<ReadableMap>value().toHashMap());
      Part part = parts.get(partNumber - 1);
      assertEquals("/bucket/key?partNumber=" + partNumber, part.path());
      assertEquals("image/jpeg", part.contentType());
      assertArrayEquals(chunk, part.body());
      assertArrayEquals(new Object[] {"UploadProgress", Map.of("type", "upload", "uri", uri.toString(),
          "progress", 100.0, "partNumber", partNumber)}, event(app.nextEvent()));
    }
    // Three parts for 10 bytes in chunks of 4.
    assertEquals(3, partNumber);
  }

  @Test
  public void rejectsErrorsCancelsAndForgets() throws Exception {
    Uri uri = addFile("photo.jpg", "0123456789".getBytes());
    retrieve(uri);
    assertEquals(4, readNextChunk(uri, 4));
    assertEquals("cancelled", put(uri, 1, "").rejection());

    module.initialize(new TestPromise());
    // A Content-MD5 that does not match the 4-byte chunk makes the server answer 400 with its
    // error body.
    TestPromise badDigest = put(uri, 1, "AAAAAAAAAAAAAAAAAAAAAA==");
    assertEquals("failed", badDigest.rejection());
    // The rejection message carries the server's response body unchanged.
    assertEquals("<Error><Code>BadDigest</Code></Error>", badDigest.message);

    // cleanupFile closes the file but keeps its uri: a new retrieveFile reads it from the start.
    module.cleanupFile(uri.toString(), new TestPromise());
    retrieve(uri);
    assertEquals(4, readNextChunk(uri, 4));

    // cleanup cancels an upload under way: the bucket holds the request until cleanup has run.
    byte[] large = new byte[16 << 20];
    // 16 << 20 is 16,777,216 bytes, read below as a single chunk.
    Uri largeUri = addFile("large.jpg", large);
    retrieve(largeUri);
    assertEquals(large.length, readNextChunk(largeUri, large.length));
    // Both latches are replaced before put: hold so the handler waits, requested so cleanup runs
    // only once the request is open at the server.
    hold = new CountDownLatch(1);
    requested = new CountDownLatch(1);
    TestPromise upload = put(largeUri, 1, "");
    assertTrue(requested.await(10, TimeUnit.SECONDS));
    module.cleanup(new TestPromise());
    hold.countDown();
    // upload.message is the failure text, showing what came instead of cancelled.
    assertEquals(upload.message, "cancelled", upload.rejection());

    TestPromise never = new TestPromise();
    // A uri never passed to addFile is rejected as failed rather than read.
    module.readNextFileChunk("content://com.mibetor.appv4.test.media/never", 4, never);
    assertEquals("failed", never.rejection());
    assertTrue(never.message, never.message.endsWith("File not added: content://com.mibetor.appv4.test.media/never"));
  }
}
