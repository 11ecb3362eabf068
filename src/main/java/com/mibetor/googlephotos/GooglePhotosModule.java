package com.mibetor.googlephotos;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;

/**
 * Communicates with the google photos picker activity in order to
 * retrieve photos or videos.
 */
public class GooglePhotosModule extends ReactContextBaseJavaModule {

  GooglePhotosModule(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  /**
   * Check whether the google photos app is installed.
   */
  @ReactMethod
  public void isInstalled(Promise promise) {
    // Only the package manager of the application context is used here, so no current activity is
    // needed.
    PackageManager pm = getReactApplicationContext().getPackageManager();

    try {
      // A missing package throws NameNotFoundException rather than returning null. Both cases
      // resolve false, so the promise always settles.
      PackageInfo info = pm.getPackageInfo(
          GooglePhotosConfig.GOOGLE_PHOTOS_PACKAGE_NAME, PackageManager.GET_ACTIVITIES);

      if (info == null) {
        promise.resolve(false);
      } else {
        // The package may be installed, but disabled
        promise.resolve(info.applicationInfo.enabled);
      }
    } catch (final PackageManager.NameNotFoundException e) {
      promise.resolve(false);
    }
  }

  /**
   * Start the google photos activity.
   */
  @ReactMethod
  public void open(ReadableMap options, Promise promise) {
    // The current activity may be null when no activity is in the foreground. It is handed on
    // unchanged, together with the promise, which this method never settles itself.
    GooglePhotosActivity.open(
        getReactApplicationContext(), getCurrentActivity(), promise, options);
  }

  @Override
  public String getName() {
    // JavaScript reaches this module under this name, so renaming it breaks callers.
    return "GooglePhotos";
  }
}
