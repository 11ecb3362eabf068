package com.mibetor.appv4.navigationbarcolor;

import android.app.Activity;
import android.graphics.Color;
import android.os.Build;
import android.view.View;
import android.view.Window;

import androidx.annotation.NonNull;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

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
    return "NavigationBarColor";
  }

  @ReactMethod
  public void changeNavigationBarColor(String color, boolean lightColor, Promise promise) {
    final Activity currentActivity = getCurrentActivity();
    if (currentActivity == null) {
      promise.reject("E_NO_ACTIVITY", "No activity found");
      return;
    }
    currentActivity.runOnUiThread(() -> {
      try {
        // The light navigation bar flag needs API 26, as in MainActivity.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
          Window window = currentActivity.getWindow();
          window.setNavigationBarColor(Color.parseColor(color));
          View decorView = window.getDecorView();
          int systemUiVisibility = decorView.getSystemUiVisibility();
          if (lightColor) {
            systemUiVisibility |= View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
          } else {
            systemUiVisibility &= ~View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
          }
          decorView.setSystemUiVisibility(systemUiVisibility);
        }
        promise.resolve(true);
      } catch (IllegalArgumentException e) {
        promise.reject("E_INVALID_COLOR", "Unreadable colour: " + color);
      }
    });
  }
}
