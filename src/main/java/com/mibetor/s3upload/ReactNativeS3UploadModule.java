/*
 * Exposes chunked file uploads to JavaScript. addFile registers a File per URI in a shared map,
 * retrieveFile opens it on a background thread, readNextFileChunk and md5CurrentFileChunk prepare
 * one chunk, and putCurrentFileChunk sends that chunk with an HTTP PUT on another thread. Progress
 * reaches JavaScript as UploadProgress events of type retrieve or upload. The volatile running
 * flag gates uploads: initialize sets it, and cleanup clears it, cancelling PUTs in flight and
 * dropping every registered file.
 */
package com.mibetor.s3upload;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ReactNativeS3UploadModule extends ReactContextBaseJavaModule {

  private final ReactApplicationContext reactContext;
  private boolean hasListener = false;
  /**
   * Read by upload threads between writes, hence volatile; it stays false until initialize, so a
   * PUT started earlier rejects as cancelled unless its chunk is empty.
   */
  private volatile boolean running = false;
  /**
   * Keyed by the URI string; adding the same URI again replaces the earlier File.
   */
  private ConcurrentHashMap<String,File> files;

  public ReactNativeS3UploadModule(ReactApplicationContext reactContext) {
    super(reactContext);
    this.reactContext = reactContext;
    files = new ConcurrentHashMap<String,File>();
  }

  @Override
  public String getName() {
    return "ReactNativeS3Upload";
  }

  /**
   * Turns an unknown URI into a RuntimeException so each caller's catch rejects its promise with
   * that message.
   */
  private File getFile(String uri) throws RuntimeException {
    if (!files.containsKey(uri)) {
      throw new RuntimeException("File not added: " + uri);
    }
    return files.get(uri);
  }

  @ReactMethod
  public void addFile(String uri, Promise promise) {
    files.put(uri, new File(uri, reactContext));
    promise.resolve(null);
  }

  @ReactMethod
  public void getProps(String uri, Promise promise) {
    try {
      File f = getFile(uri);
      WritableMap propsObj = Arguments.createMap();
      // Both values come from size, which needs the descriptor opened by retrieveFile; called
      // before that, it throws and the promise rejects.
      propsObj.putDouble("prio", f.size());
      propsObj.putDouble("fileSize", f.size());
      promise.resolve(propsObj);
    } catch (Exception e) {
      promise.reject("failed", e.toString(), e);
    }
  }

  @ReactMethod
  public void initialize(Promise promise) {
    running = true;
    promise.resolve(null);
  }

  @ReactMethod
  public void retrieveFile(final String uri, Promise promise) {
    try {
      // Opening the descriptor and querying metadata run off the bridge thread; the outer catch
      // covers only creating and starting the thread, and failures inside reject from the inner
      // catch.
      Thread thread = new Thread() {
        @Override
        public void run() {
          try {
            File f = getFile(uri);
            WritableMap event = Arguments.createMap();
            event.putString("type", "retrieve");
            event.putString("uri", uri);
            // Progress here is coarse: 50 before opening, 100 once size and metadata are read.
            event.putDouble("progress", 50);
            sendEvent("UploadProgress", event);
            f.retrieve();
            double size = f.size();
            WritableMap metaData = f.getMetadata();

            WritableMap event2 = Arguments.createMap();
            event2.putString("type", "retrieve");
            event2.putString("uri", uri);
            event2.putDouble("progress", 100);
            sendEvent("UploadProgress", event2);

            WritableMap ret = Arguments.createMap();
            ret.putDouble("fileSize", size);
            ret.putMap("metadata", metaData);
            promise.resolve(ret);
          } catch(Exception e){
            promise.reject("failed", e.toString(), e);
          }
        }
      };
      thread.start();
    } catch(Exception e) {
      promise.reject("failed", e.toString(), e);
    }
  }

  @ReactMethod
  public void readNextFileChunk(String uri, double bytes, Promise promise) {
    try {
      File f = getFile(uri);
      promise.resolve(f.readNextChunk(bytes));
    } catch (Exception e) {
      promise.reject("failed", e.toString(), e);
    }
  }

  @ReactMethod
  public void md5CurrentFileChunk(String uri, Promise promise) {
    try {
      File f = getFile(uri);
      promise.resolve(f.md5CurrentDataChunk());
    } catch(Exception e) {
      promise.reject("failed", e.toString(), e);
    }
  }

  @ReactMethod
  public void putCurrentFileChunk(ReadableMap configObj, Promise promise) {
    try {
      File f = getFile(configObj.getString("srcUri"));
      final URL url = new URL(configObj.getString("url"));
      // partNumber defaults to 0 and is only echoed in progress events.
      final int partNumber = configObj.hasKey("partNumber") ? configObj.getInt("partNumber") : 0;

      // The thread reads the chunk from f when it runs, so the next readNextFileChunk for this URI
      // has to wait until this promise settles.
      Thread thread = new Thread() {
        @Override
        public void run() {
          HttpURLConnection connection = null;
          try {
            connection = (HttpURLConnection) url.openConnection();

            byte[] buffer = f.getCurDataChunk();
            int bufferSize = f.getCurChunkLength();

            connection.setDoOutput(true);
            connection.setRequestMethod("PUT");
            // The body length is fixed in advance, so exactly bufferSize bytes must be written.
            connection.setFixedLengthStreamingMode(bufferSize);
            if (configObj.hasKey("contentType")) {
              connection.setRequestProperty(
                  "Content-Type", configObj.getString("contentType"));
            } else {
              connection.setRequestProperty(
                  "Content-Type", "application/octet-stream");
            }
            if (configObj.hasKey("contentMD5")) {
              connection.setRequestProperty(
                  "Content-MD5", configObj.getString("contentMD5"));
            }

            OutputStream output = new BufferedOutputStream(
                connection.getOutputStream());
            // -- Send HTTP data
            int maxCount = 50 * 1024; // 50KB
            // Writing in 50KB slices lets cancellation be checked between them; a 122880-byte
            // chunk goes out as 51200, 51200 and 20480 bytes, giving progress 41.67, 83.33 and
            // 100.
            int totalWritten = 0;
            long timeOfLastEvent = System.currentTimeMillis();
            while (totalWritten < bufferSize) {
              // cleanup clears running from another thread; the exception lands in the
              // RuntimeException catch below and rejects as cancelled.
              if (!running) {
                throw new RuntimeException("Cancelled");
              }
              int count = Math.min(maxCount, bufferSize-totalWritten);
              output.write(buffer, totalWritten, count);
              totalWritten += count;
              double progress = ((double)totalWritten / bufferSize)
                * 100;
              // Throttle progress events, but always report completion
              if (((System.currentTimeMillis() - timeOfLastEvent) > 200)
                  || progress >= 100) {
                WritableMap event = Arguments.createMap();
                timeOfLastEvent = System.currentTimeMillis();
                event.putString("type", "upload");
                event.putString("uri", configObj.getString("srcUri"));
                event.putDouble("progress", progress);
                event.putInt("partNumber", partNumber);
                sendEvent("UploadProgress", event);
              }
            }
            output.close();
            // Any status other than 200 is a failure; the error body's lines are joined with no
            // separator and become the rejection message.
            if (connection.getResponseCode() != 200) {
              BufferedReader r = new BufferedReader(new InputStreamReader(
                   connection.getErrorStream(), StandardCharsets.UTF_8));
              String err = "";
              String line;
              while ((line = r.readLine()) != null) {
                err += line;
              }
              promise.reject("failed", err);
            } else {
              WritableMap ret = Arguments.createMap();
              // Resolves with the ETag response header, which is null if the server sent none.
              ret.putString("eTag", connection.getHeaderField("Etag"));
              promise.resolve(ret);
            }
          } catch (IOException e) {
            e.printStackTrace();
            promise.reject("failed", e.toString(), e);
          } catch (RuntimeException e) {
            // Only a cleared flag is a cancellation; any other runtime error is a failure.
            if (running) {
              promise.reject("failed", e.toString(), e);
            } else {
              promise.reject("cancelled", "Cancelled");
            }
          } finally {
            if(connection != null) {
              connection.disconnect();
            }
          }
        }
      };
      thread.start();
    } catch(Exception e) {
      promise.reject("failed", e.toString(), e);
    }
  }

  @ReactMethod
  public void cleanup(Promise promise) {
    try {
      // Clearing running first makes any upload loop still writing stop at its next slice and
      // reject as cancelled.
      running = false;
      for (Map.Entry<String, File> entry : files.entrySet()) {
        File f = entry.getValue();
        f.cleanup();
      }
      // Replacing the map forgets every URI, so files must be added again, and initialize called
      // again, before further uploads.
      files = new ConcurrentHashMap<String, File>();
      promise.resolve(null);
    } catch(Exception e){
      promise.reject("failed", e.toString(), e);
    }
  }

  @ReactMethod
  public void cleanupFile(String uri, Promise promise) {
    try {
      File f = getFile(uri);
      // Closes the file's descriptor but keeps it registered, so retrieveFile can reopen it.
      f.cleanup();
      promise.resolve(null);
    } catch(Exception e){
      promise.reject("failed", e.toString(), e);
    }
  }

  @ReactMethod
  public void addListener(String eventName) {
    // The flag only records whether addListener or removeListeners ran last; eventName and count
    // are not consulted.
    hasListener = true;
  }

  @ReactMethod
  public void removeListeners(double count) {
    hasListener = false;
  }

  private void sendEvent(String eventName, WritableMap params) {
    // Emits through the device event emitter to JavaScript listeners; called from the retrieve and
    // upload worker threads.
    reactContext
      .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
      .emit(eventName, params);
  }
}
