/*
 * Hosts the React Native UI. Before the React surface starts, it picks a dark or light splash and
 * navigation bar colour from the system night mode. The delegate passes launch options that tell
 * the JavaScript side whether the build is beta, whether Google Photos is installed and enabled,
 * and whether night mode is on. Configuration changes are rebroadcast as an intent.
 */
package com.mibetor.appv4;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import com.facebook.react.ReactActivity;
import com.facebook.react.ReactActivityDelegate;
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint;
import com.facebook.react.defaults.DefaultReactActivityDelegate;
import com.proyecto26.inappbrowser.RNInAppBrowserModule;

import org.devio.rn.splashscreen.SplashScreen;

public class MainActivity extends ReactActivity {

  /**
   * Back at the root sends the whole task to the background, so the activity stays alive instead
   * of being destroyed.
   */
  @Override
  public void invokeDefaultOnBackPressed() {
    moveTaskToBack(true);
  }

  @Override
  protected void onStart() {
    super.onStart();
    RNInAppBrowserModule.onStart(this);
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    // Rebroadcasts every configuration change under the action string onConfigurationChanged, with
    // the Configuration as the newConfig extra, for any receiver registered for that action.
    Intent intent = new Intent("onConfigurationChanged");
    intent.putExtra("newConfig", newConfig);
    this.sendBroadcast(intent);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {

    // Masks uiMode down to its night bits; only UI_MODE_NIGHT_YES counts as dark, so an undefined
    // night mode takes the light branch.
    boolean isDarkMode =
      (getApplicationContext().getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) ==
        Configuration.UI_MODE_NIGHT_YES;
    if (isDarkMode) {
      setNavigationBarColor(getWindow(), "#000000", false);
      SplashScreen.show(this, R.style.SplashThemeDark, true);
    } else {
      setNavigationBarColor(getWindow(), "#F2EDFA", true);
      SplashScreen.show(this, R.style.SplashTheme, true);
    }
    // Passing null means the superclass never restores saved instance state, so a recreated
    // activity rebuilds from scratch.
    super.onCreate(null);
  }

  public static void setNavigationBarColor(Window window, String color, boolean lightColor) {
    // Below API 26 nothing changes. Setting the light flag makes the system draw dark icons on the
    // light bar, as with #F2EDFA; clearing it keeps light icons on the black bar.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      // Modify the navigation bar color
      window.setNavigationBarColor(Color.parseColor(color));

      // Set the icon color of the navigation bar
      int systemUiVisibility = window.getDecorView().getSystemUiVisibility();
      if (lightColor) {
        systemUiVisibility |= View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
      } else {
        systemUiVisibility &= ~View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
      }
      window.getDecorView().setSystemUiVisibility(systemUiVisibility);
    }
  }

  @Override
  protected String getMainComponentName() {
    return "AppV4";
  }

  @Override
  protected ReactActivityDelegate createReactActivityDelegate() {
    return new DefaultReactActivityDelegate(this, getMainComponentName(), DefaultNewArchitectureEntryPoint.getFabricEnabled()) {

      @Override
      protected Bundle getLaunchOptions() {
        boolean isGooglePhotosInstalled = false;
        try {
          // getPackageInfo throws when the package is absent, and the catch then leaves the flag
          // false; an installed but disabled app also yields false.
          PackageInfo packageInfo = getPackageManager().getPackageInfo(
            "com.google.android.apps.photos",
            PackageManager.GET_ACTIVITIES);
          if (packageInfo != null) {
            isGooglePhotosInstalled = packageInfo.applicationInfo.enabled;
          }
        } catch (Exception e) {
          e.printStackTrace();
        }
        boolean isDarkMode =
          (getApplicationContext().getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) ==
            Configuration.UI_MODE_NIGHT_YES;

        Bundle launchParams = new Bundle();
        launchParams.putBoolean(
          "isBetaBuild",
          false);
        launchParams.putBoolean(
          "isGooglePhotosInstalled",
          isGooglePhotosInstalled);
        launchParams.putBoolean("isDarkMode", isDarkMode);
        return launchParams;
      }
    };
  }
}
