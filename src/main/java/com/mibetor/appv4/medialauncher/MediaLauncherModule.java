/*
 * Lets JavaScript open the system content picker for images and videos and receive the chosen
 * items. launchMediaPicker stores its promise in resultPromise and starts the picker.
 * onActivityResult, reached through the listener registered in the constructor, resolves that
 * promise with an object whose assets array holds one uri map per item, then clears it. Only one
 * request is pending at a time, and every outcome except the missing-activity rejection resolves
 * with this same shape.
 */
package com.mibetor.appv4.medialauncher;

import android.app.Activity;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.Intent;
import android.net.Uri;

import androidx.annotation.NonNull;

import com.facebook.react.bridge.ActivityEventListener;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;

public class MediaLauncherModule extends ReactContextBaseJavaModule implements ActivityEventListener {
  ReactApplicationContext reactApplicationContext;
  ContentResolver contentResolver;
  Promise resultPromise;
  public static final int REQUEST_LAUNCH_LIBRARY = 5001;

  public MediaLauncherModule(ReactApplicationContext reactApplicationContext) {
    super(reactApplicationContext);
    reactApplicationContext.addActivityEventListener(this);
    this.reactApplicationContext = reactApplicationContext;
    this.contentResolver = reactApplicationContext.getContentResolver();
  }

  @NonNull
  @Override
  public String getName() {
    return "MediaLauncherModule";
  }

  @Override
  public void onActivityResult(
      Activity activity,
      int requestCode,
      int resultCode,
      Intent data) {
    // Results for other request codes are ignored and leave resultPromise untouched.
    if (requestCode == REQUEST_LAUNCH_LIBRARY) {
      if (resultCode == Activity.RESULT_OK) {
        WritableArray assetsArray = Arguments.createArray();
        // A single pick may arrive in getData alone and multiple picks in the ClipData, which is
        // read first since some pickers also set its first item as the data; if neither is
        // present, an empty list is returned.
        Uri uri = data.getData();
        if (uri != null && data.getClipData() == null) {
          WritableMap map = Arguments.createMap();
          map.putString("uri", uri.toString());
          assetsArray.pushMap(map);
        } else {
          ClipData clipData = data.getClipData();
          if (clipData != null) {
            int clipDataLength = clipData.getItemCount();
            for (int i = 0; i < clipDataLength; i++) {
              WritableMap map = Arguments.createMap();
              map.putString("uri", clipData.getItemAt(i).getUri().toString());
              assetsArray.pushMap(map);
            }
          }
        }
        // Null when no request is pending, in which case the picked URIs are dropped; clearing it
        // afterwards lets the next launch go ahead.
        if (resultPromise != null) {
          WritableMap resultMap = Arguments.createMap();
          resultMap.putArray("assets", assetsArray);
          resultPromise.resolve(resultMap);
          resultPromise = null;
        }
        return;
      } else {
        // A cancel or any other non-OK code resolves with an empty assets array instead of
        // rejecting.
        if (resultPromise != null) {
          WritableMap resultMap = Arguments.createMap();
          WritableArray assetsArray = Arguments.createArray();
          resultMap.putArray("assets", assetsArray);
          resultPromise.resolve(resultMap);
          resultPromise = null;
        }
      }
    }
  }

  @ReactMethod
  public void launchMediaPicker(Promise promise) {
    Activity currentActivity = getCurrentActivity();
    // With no current activity there is nothing to start the picker from, so the promise is
    // rejected and resultPromise stays unchanged.
    if (currentActivity == null) {
      promise.reject("No activity found");
      return;
    }
    // A second call while a pick is pending resolves at once with an empty list and leaves the
    // first promise waiting.
    if (resultPromise != null) {
      WritableMap resultMap = Arguments.createMap();
      WritableArray assetsArray = Arguments.createArray();
      resultMap.putArray("assets", assetsArray);
      promise.resolve(resultMap);
      return;
    }
    // Stored before the picker starts so that onActivityResult can find it.
    resultPromise = promise;

    // Create intent to Open Image applications like Gallery, Google Photos
    Intent galleryIntent = new Intent(Intent.ACTION_GET_CONTENT);
    galleryIntent.addCategory(Intent.CATEGORY_OPENABLE);
    // The wildcard type lets EXTRA_MIME_TYPES narrow the choice to images and videos, and
    // EXTRA_ALLOW_MULTIPLE lets several picks come back as ClipData.
    galleryIntent.setType("*/*");
    galleryIntent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
    String[] mimeTypes = new String[] {
      "image/*",
      "video/*",
    };
    galleryIntent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);

    // Start the Intent
    currentActivity.startActivityForResult(galleryIntent, REQUEST_LAUNCH_LIBRARY);
  }

  /**
   * Required by ActivityEventListener; this module takes no action on new intents.
   */
  @Override
  public void onNewIntent(Intent intent) {
  }
}
