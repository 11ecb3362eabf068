/*
 * Drives the media launcher module through the activity kept by RunningApp. Each test calls
 * launchMediaPicker with a TestPromise, reads the intent the activity was asked to start for a
 * result, and feeds a result back with receiveResult. The promise resolves with a map whose assets
 * list holds one uri map per picked item. The tests cover single and multiple picks, a call made
 * while one is pending, a cancel, and a call after the activity is destroyed.
 */
package com.mibetor.appv4.medialauncher;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;

import com.mibetor.appv4.RunningApp;
import com.mibetor.appv4.TestPromise;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

@RunWith(RobolectricTestRunner.class)
public class MediaLauncherModuleTest {

  private static TestPromise launch(RunningApp app) {
    TestPromise promise = new TestPromise();
    // Nothing is awaited here: the promise settles once a result reaches the activity, or at once
    // where no picker is started.
    app.<MediaLauncherModule>module("MediaLauncherModule").launchMediaPicker(promise);
    return promise;
  }

  private static List<Object> assets(TestPromise promise) throws InterruptedException {
    // Unchecked: assets is expected to be a list of uri maps.
    return (List<Object>) promise.<Map<String, Object>>value().get("assets");
  }

  @Test
  public void picksOneItemOrSeveral() throws Exception {
    RunningApp app = RunningApp.launch();
    TestPromise single = launch(app);
    IntentForResult started = shadowOf(app.activity).getNextStartedActivityForResult();
    // 5001 is the request code the module starts its picker with.
    assertEquals(5001, started.requestCode);
    Intent picker = started.intent;
    assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
    assertTrue(picker.hasCategory(Intent.CATEGORY_OPENABLE));
    assertEquals("*/*", picker.getType());
    assertArrayEquals(new String[] {"image/*", "video/*"}, picker.getStringArrayExtra(Intent.EXTRA_MIME_TYPES));
    assertTrue(picker.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));

    // receiveResult finds the request code of the started picker intent and delivers the result
    // through the activity.
    shadowOf(app.activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/1")));
    assertEquals(List.of(Map.of("uri", "content://media/1")), assets(single));

    TestPromise several = launch(app);
    ClipData clip = ClipData.newRawUri("", Uri.parse("content://media/2"));
    clip.addItem(new ClipData.Item(Uri.parse("content://media/3")));
    Intent result = new Intent();
    result.setClipData(clip);
    shadowOf(app.activity).receiveResult(shadowOf(app.activity).getNextStartedActivityForResult().intent,
        Activity.RESULT_OK, result);
    assertEquals(List.of(Map.of("uri", "content://media/2"), Map.of("uri", "content://media/3")), assets(several));

    // Some pickers also set the first item as the data; every item still comes back.
    TestPromise both = launch(app);
    shadowOf(app.activity).receiveResult(shadowOf(app.activity).getNextStartedActivityForResult().intent,
        Activity.RESULT_OK, result.setData(Uri.parse("content://media/2")));
    // media/2 comes back once, giving two items, though it is both the data and the clip's first
    // item.
    assertEquals(List.of(Map.of("uri", "content://media/2"), Map.of("uri", "content://media/3")), assets(both));
  }

  @Test
  public void answersACancelASecondCallAndNoActivity() throws Exception {
    RunningApp app = RunningApp.launch();
    TestPromise first = launch(app);
    Intent picker = shadowOf(app.activity).getNextStartedActivityForResult().intent;

    // A second call while the first is pending answers at once with nothing and starts no picker.
    TestPromise second = launch(app);
    assertEquals(List.of(), assets(second));
    // null means no second activity was started for a result.
    assertEquals(null, shadowOf(app.activity).getNextStartedActivityForResult());
    assertFalse(first.isSettled());
    shadowOf(app.activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/4")));
    assertEquals(List.of(Map.of("uri", "content://media/4")), assets(first));

    TestPromise cancelled = launch(app);
    // The first picker intent is passed again because the third call started an equal one; a
    // cancel resolves with no assets rather than rejecting.
    shadowOf(app.activity).receiveResult(picker, Activity.RESULT_CANCELED, null);
    assertEquals(List.of(), assets(cancelled));

    // After destroy the module has no activity to start from, so the next call rejects.
    app.controller.pause().stop().destroy();
    assertEquals("No activity found", launch(app).rejection());
  }
}
