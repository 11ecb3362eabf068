/*
 * Exposes to JavaScript, under the name NavigationBarColor, one method that changes the current
 * activity's navigation bar through MainActivity.setNavigationBarColor on the UI thread, then
 * settles the promise: it resolves with true, or rejects with a code.
 */
package com.mibetor.appv4.navigationbarcolor;

import android.app.Activity;

import androidx.annotation.NonNull;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.mibetor.appv4.MainActivity;

/**
 * Lets JavaScript set the navigation bar's colour and icon shade on the current activity, as
 * MainActivity does at start.
 */
public class NavigationBarColorModule extends ReactContextBaseJavaModule {

  public NavigationBarColorModule(ReactApplicationContext reactApplicationContext) {
    super(reactApplicationContext);
  }

  @NonNull
  @Override
  public String getName() {
    // JavaScript finds the module by this name, and MainActivityTest expects it among the
    // registered modules.
    return "NavigationBarColor";
  }

  @ReactMethod
  public void changeNavigationBarColor(String color, boolean lightColor, Promise promise) {
    final Activity currentActivity = getCurrentActivity();
    // Rejects at once when no activity is attached, since there is no window to change.
    if (currentActivity == null) {
      promise.reject("E_NO_ACTIVITY", "No activity found");
      return;
    }
    // Window changes run on the UI thread, so the promise settles later, from that thread.
    currentActivity.runOnUiThread(() -> {
      try {
        MainActivity.setNavigationBarColor(currentActivity.getWindow(), color, lightColor);
        promise.resolve(true);
      } catch (IllegalArgumentException e) {
        promise.reject("E_INVALID_COLOR", "Unreadable colour: " + color);
      }
    });
  }
}
