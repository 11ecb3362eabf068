/*
 * Exercises the photo picker module end to end. addPicker makes a package answer the pick intent,
 * TestMediaProvider serves the picked items with their MediaStore columns, and onActivityResult is
 * called with request code 100. After a pick, the promise resolves true at once and the results
 * arrive as events. The first event is process_init with the count, then one process_end per
 * index, then process_complete. process_complete's edges hold one node per item. Tests read those
 * events through nextEvent and compare them as plain maps through toPlain.
 */
package com.mibetor.googlephotos;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.provider.MediaStore.Images.Media;

import com.android.exif.TestJpeg;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;
import com.mibetor.appv4.RunningApp;
import com.mibetor.appv4.TestMediaProvider;
import com.mibetor.appv4.TestPromise;

import java.io.File;
import java.net.URI;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GooglePhotosModuleTest {

  /**
   * Same package RunningApp.installGooglePhotos registers.
   */
  private static final String PHOTOS = "com.google.android.apps.photos";

  private static void addPicker(String packageName) {
    ResolveInfo picker = new ResolveInfo();
    picker.activityInfo = new ActivityInfo();
    picker.activityInfo.packageName = packageName;
    picker.activityInfo.name = packageName + ".Picker";
    // The resolve info is registered for this action and type, so a pick intent of the same shape
    // resolves to this package.
    Intent pick = new Intent(Intent.ACTION_PICK).setType("*/*");
    shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(pick, picker);
  }

  /**
   * The options map is built as JavaScript would pass it; each test sets which of the two flags it
   * needs.
   */
  private static TestPromise open(RunningApp app, boolean metadata, boolean localPath) {
    WritableMap options = Arguments.createMap();
    options.putBoolean("metadata", metadata);
    options.putBoolean("localPath", localPath);
    TestPromise promise = new TestPromise();
    app.<GooglePhotosModule>module("GooglePhotos").open(options, promise);
    return promise;
  }

  private static Intent picked(Uri... uris) {
    // The first URI seeds the clip, so at least one must be given; the rest follow in order, which
    // becomes the index order in the events.
    ClipData clip = ClipData.newRawUri("", uris[0]);
    for (int i = 1; i < uris.length; i++) {
      clip.addItem(new ClipData.Item(uris[i]));
    }
    Intent result = new Intent();
    result.setClipData(clip);
    return result;
  }

  @Test
  public void isInstalledOnlyWhenInstalledAndEnabled() throws Exception {
    GooglePhotosModule module = RunningApp.launch().module("GooglePhotos");
    // null stands for not installed: Boolean.TRUE.equals gives false for it and for a disabled
    // install, true only for an enabled one.
    for (Boolean enabled : new Boolean[] {null, true, false}) {
      if (enabled != null) {
        // Each pass registers the package again, so the disabled pass replaces the enabled one.
        RunningApp.installGooglePhotos(enabled);
      }
      TestPromise promise = new TestPromise();
      module.isInstalled(promise);
      assertEquals(Boolean.TRUE.equals(enabled), promise.value());
    }
  }

  @Test
  public void picksTwoItemsWithTheirMetadata() throws Exception {
    RunningApp.installGooglePhotos(true);
    addPicker(PHOTOS);
    RunningApp app = RunningApp.launch();
    TestMediaProvider media = TestMediaProvider.install();
    // The sizes given to TestJpeg come back as width and height; with metadata on, this image's
    // location is taken from its EXIF, not the columns.
    byte[] withExif = TestJpeg.withExif(8, 6, ByteOrder.BIG_ENDIAN);
    byte[] plain = TestJpeg.plain(4, 2);
    // DATA holds a device path, so this item counts as stored and that column is its path.
    Uri stored = media.add("stored.jpg", withExif, Media.DATA, "/sdcard/DCIM/stored.jpg",
        Media.MIME_TYPE, "image/jpeg", Media.DATE_TAKEN, 1500000000000L, Media.SIZE, withExif.length,
        Media.ORIENTATION, 90, Media.DISPLAY_NAME, "stored.jpg", Media.LATITUDE, 1.5, Media.LONGITUDE, 2.5);
    // DATA is null, so this item is not stored and, with localPath on, gets a copy in the cache
    // directory.
    Uri remote = media.add("remote.jpg", plain, Media.DATA, null,
        Media.MIME_TYPE, "image/jpeg", Media.DATE_TAKEN, 1600000000000L, Media.SIZE, plain.length,
        Media.ORIENTATION, 0, Media.DISPLAY_NAME, "remote.jpg", Media.LATITUDE, 3.25, Media.LONGITUDE, 4.5);

    TestPromise promise = open(app, true, true);
    var started = shadowOf(app.activity).getNextStartedActivityForResult();
    // With the photos package installed, enabled and able to pick, the intent names its picker
    // component directly.
    assertEquals(100, started.requestCode);
    assertEquals(PHOTOS, started.intent.getComponent().getPackageName());
    assertEquals(PHOTOS + ".Picker", started.intent.getComponent().getClassName());

    // Called directly with the module's request code, as the platform returns the picker's result.
    app.activity.onActivityResult(100, Activity.RESULT_OK, picked(stored, remote));
    // The promise settles before processing ends; everything else arrives only through the events,
    // which nextEvent waits for.
    assertEquals(true, promise.value());
    assertArrayEquals(new Object[] {"RNGooglePhotos.process_init", Map.of("count", 2)}, toPlain(app.nextEvent()));
    assertArrayEquals(new Object[] {"RNGooglePhotos.process_end", Map.of("index", 0)}, toPlain(app.nextEvent()));
    assertArrayEquals(new Object[] {"RNGooglePhotos.process_end", Map.of("index", 1)}, toPlain(app.nextEvent()));
    Object[] complete = toPlain(app.nextEvent());
    assertEquals("RNGooglePhotos.process_complete", complete[0]);
    List<Map<String, Map<String, Object>>> edges = (List) ((Map<?, ?>) complete[1]).get("edges");

    Map<String, Object> first = edges.get(0).get("node");
    assertEquals("image/jpeg", first.get("type"));
    // The timestamp is the DATE_TAKEN column as a string; size is a double.
    assertEquals("1500000000000", first.get("timestamp"));
    assertEquals((double) withExif.length, first.get("size"));
    assertEquals(Map.of("uri", stored.toString(), "filename", "stored.jpg", "isStored", true, "orientation", 90,
        "path", "/sdcard/DCIM/stored.jpg", "width", 8, "height", 6), first.get("image"));
    // EXIF coordinates are degrees plus minutes over 60 plus seconds over 3600, negated for this
    // image: 33 + 51/60 + 31.5/3600 = 33.85875, and 151 + 12/60 + 54/3600 = 151.215.
    assertEquals(Map.of("latitude", -(33 + 51 / 60.0 + 31.5 / 3600), "longitude", -(151 + 12 / 60.0 + 54 / 3600.0), "altitude", 120.5,
        "altitudeRef", "1", "heading", 272, "speed", 12), first.get("location"));

    Map<String, Object> second = edges.get(1).get("node");
    Map<String, Object> image = (Map<String, Object>) second.get("image");
    assertEquals(false, image.get("isStored"));
    // TestJpeg.plain(4, 2) gives the 4 by 2 asserted here, read from the image itself.
    assertEquals(List.of(4, 2), List.of(image.get("width"), image.get("height")));
    // The path is a file URI string, so URI.create yields the cached copy to compare byte for
    // byte.
    File copy = new File(URI.create((String) image.get("path")));
    assertEquals(RuntimeEnvironment.getApplication().getCacheDir(), copy.getParentFile());
    assertArrayEquals(plain, Files.readAllBytes(copy.toPath()));
    // With no EXIF location, the MediaStore latitude and longitude are used unchanged.
    assertEquals(Map.of("latitude", 3.25, "longitude", 4.5), second.get("location"));

    // Without metadata, only the MediaStore values remain.
    open(app, false, false);
    app.activity.onActivityResult(100, Activity.RESULT_OK, picked(stored));
    // One item gives exactly init and one process_end before the complete event, hence two events
    // skipped.
    app.nextEvent();
    app.nextEvent();
    Map<String, Object> bare = ((List<Map<String, Map<String, Object>>>) ((Map) toPlain(app.nextEvent())[1]).get("edges"))
        .get(0).get("node");
    // With metadata off, no width is reported, and the location is the stored item's MediaStore
    // columns, not its EXIF.
    assertNull(((Map<?, ?>) bare.get("image")).get("width"));
    assertEquals(Map.of("latitude", 1.5, "longitude", 2.5), bare.get("location"));
  }

  @Test
  public void picksFromAnotherAppsProvider() throws Exception {
    // Another package's picker; the photos app is not installed in this test.
    addPicker("com.example.files");
    RunningApp app = RunningApp.launch();
    TestMediaProvider files = TestMediaProvider.install();
    byte[] plain = TestJpeg.plain(4, 2);
    // Only the OpenableColumns, a name with no dot, and the pick as the intent's data alone.
    Uri scan = files.add("scan", plain, Media.DISPLAY_NAME, "scan", Media.SIZE, plain.length);
    TestPromise promise = open(app, true, true);
    // The pick arrives as the intent's data with no clip, and still counts as one item.
    app.activity.onActivityResult(100, Activity.RESULT_OK, new Intent().setData(scan));
    assertEquals(true, promise.value());
    assertArrayEquals(new Object[] {"RNGooglePhotos.process_init", Map.of("count", 1)}, toPlain(app.nextEvent()));
    app.nextEvent();
    Map<String, Object> node = ((List<Map<String, Map<String, Object>>>) ((Map) toPlain(app.nextEvent())[1]).get("edges"))
        .get(0).get("node");
    // image is taken out so the rest can be compared whole: only size remains, as the provider
    // serves no MIME type, date or location.
    Map<String, Object> image = (Map<String, Object>) node.remove("image");
    assertEquals(Map.of("size", (double) plain.length), node);
    File copy = new File(URI.create((String) image.remove("path")));
    // With no extension to keep, the copy ends in .tmp.
    assertTrue(copy.getName().endsWith(".tmp"));
    assertArrayEquals(plain, Files.readAllBytes(copy.toPath()));
    assertEquals(Map.of("uri", scan.toString(), "filename", "scan", "isStored", false, "width", 4, "height", 2), image);

    // A video of over 2 GiB that can no longer be read still ends the pick, with the error on its node.
    Uri gone = files.add("gone.mp4", plain, Media.DISPLAY_NAME, "gone.mp4", Media.SIZE, 3_000_000_000L);
    // 3,000,000,000 is above 2,147,483,647, the largest int, and comes back as 3e9; deleting the
    // file makes the provider's openFile throw FileNotFoundException.
    files.file(gone).delete();
    // localPath is on, so the item is read for a copy, and that failed read becomes the
    // IOException entry checked below.
    open(app, false, true);
    app.activity.onActivityResult(100, Activity.RESULT_OK, picked(gone));
    app.nextEvent();
    app.nextEvent();
    node = ((List<Map<String, Map<String, Object>>>) ((Map) toPlain(app.nextEvent())[1]).get("edges")).get(0).get("node");
    assertTrue(((String) node.get("IOException")).startsWith("java.io.FileNotFoundException"));
    assertEquals(3e9, node.get("size"));
  }

  /**
   * Event data is a WritableMap; toHashMap turns it into plain Java values so the expected Map.of
   * and List.of values compare with equals.
   */
  private static Object[] toPlain(Object[] event) {
    return new Object[] {event[0], ((WritableMap) event[1]).toHashMap()};
  }

  @Test
  public void startsAnyPickerOrRejects() throws Exception {
    RunningApp app = RunningApp.launch();
    // Starting an activity that nothing resolves now throws ActivityNotFoundException, which
    // surfaces as ACTIVITY_NOT_FOUND.
    shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
    assertEquals("ACTIVITY_NOT_FOUND", open(app, true, false).rejection());

    addPicker("com.example.gallery");
    TestPromise cancelled = open(app, true, false);
    Intent started = shadowOf(app.activity).getNextStartedActivityForResult().intent;
    // Without the photos app, the pick intent names no component and goes to whichever app
    // resolves it.
    assertNull(started.getComponent());
    assertEquals(Intent.ACTION_PICK, started.getAction());
    assertTrue(started.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
    app.activity.onActivityResult(100, Activity.RESULT_CANCELED, null);
    assertEquals("USER_CANCELLED", cancelled.rejection());

    TestPromise nothing = open(app, true, false);
    // RESULT_OK with an intent carrying neither data nor clip counts as nothing selected.
    app.activity.onActivityResult(100, Activity.RESULT_OK, new Intent());
    assertEquals("NOTHING_SELECTED", nothing.rejection());

    TestPromise wrongCode = open(app, true, false);
    // Request code 7 is not the module's 100, so the pending promise rejects instead of waiting
    // on.
    app.activity.onActivityResult(7, Activity.RESULT_OK, new Intent());
    assertEquals("WRONG_REQUESTCODE", wrongCode.rejection());
  }
}
