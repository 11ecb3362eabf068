/*
 * Launches MainActivity under Robolectric through RunningApp and checks the result of each launch:
 * the navigation bar colour and icon shade, the splash dialog's theme background, the launch
 * properties handed to the React root view, and the exact set of native modules. It also checks
 * back handling at the root and the broadcast sent on a configuration change.
 */
package com.mibetor.appv4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Looper;
import android.util.TypedValue;
import android.view.View;

import com.facebook.react.bridge.NativeModule;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

  /**
   * barColor is a colour string for Color.parseColor, and darkIcons expects the
   * light-navigation-bar flag, which gives dark icons.
   */
  private static void assertLaunched(RunningApp app, String barColor, boolean darkIcons,
      boolean darkMode, boolean googlePhotos) {
    View decor = app.activity.getWindow().getDecorView();
    assertEquals(Color.parseColor(barColor), app.activity.getWindow().getNavigationBarColor());
    assertEquals(darkIcons, (decor.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR) != 0);

    // The splash dialog shows in the theme of the night mode, whose background matches the bar.
    Dialog splash = ShadowDialog.getLatestDialog();
    assertTrue(splash.isShowing());
    TypedValue background = new TypedValue();
    splash.getContext().getTheme().resolveAttribute(android.R.attr.windowBackground, background, true);
    assertEquals(Color.parseColor(barColor), background.data);

    // The JavaScript module name that the root view starts.
    assertEquals("AppV4", app.rootView().getJSModuleName());
    Bundle options = app.rootView().getAppProperties();
    // The default of true means this passes only when the key is present and false.
    assertFalse(options.getBoolean("isBetaBuild", true));
    assertEquals(darkMode, options.getBoolean("isDarkMode"));
    assertEquals(googlePhotos, options.getBoolean("isGooglePhotosInstalled"));

    Set<String> modules = new HashSet<>();
    for (NativeModule module : app.reactContext.getNativeModules()) {
      modules.add(module.getName());
    }
    // Set equality fails on any module that is missing or extra.
    assertEquals(Set.of("ReactNativeS3Upload", "GooglePhotos", "MediaLauncherModule", "NavigationBarColor"), modules);
  }

  @Test
  public void launchesInLightMode() throws Exception {
    // Set before launch, since the launch properties must carry isGooglePhotosInstalled as true.
    RunningApp.installGooglePhotos(true);
    // Light mode expects a light bar with dark icons and isDarkMode false.
    assertLaunched(RunningApp.launch(), "#F2EDFA", true, false, true);
  }

  @Test
  @Config(qualifiers = "night")
  public void launchesInNightMode() throws Exception {
    RunningApp.installGooglePhotos(false);
    assertLaunched(RunningApp.launch(), "#000000", false, true, false);
  }

  @Test
  public void backAtTheRootMovesTheTaskToTheBack() throws Exception {
    RunningApp app = RunningApp.launch();
    app.activity.onBackPressed();
    // Back at the root moves the task to the back instead of finishing the activity.
    assertTrue(shadowOf(app.activity).isTaskMovedToBack());
    assertFalse(app.activity.isFinishing());
  }

  @Test
  public void broadcastsAConfigurationChange() throws Exception {
    RunningApp app = RunningApp.launch();
    List<Intent> received = new ArrayList<>();
    // Collects intents with the action onConfigurationChanged inside the application.
    RuntimeEnvironment.getApplication().registerReceiver(new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        received.add(intent);
      }
    }, new IntentFilter("onConfigurationChanged"), Context.RECEIVER_NOT_EXPORTED);

    Configuration landscape = new Configuration(app.activity.getResources().getConfiguration());
    landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
    // Delivers a landscape configuration to the running activity.
    app.controller.configurationChange(landscape);
    // Idles the main looper so the broadcast reaches the receiver before the asserts.
    shadowOf(Looper.getMainLooper()).idle();

    assertEquals(1, received.size());
    // The configuration travels in the extra newConfig.
    Configuration sent = received.get(0).getParcelableExtra("newConfig", Configuration.class);
    assertEquals(Configuration.ORIENTATION_LANDSCAPE, sent.orientation);
    // The activity must handle the change itself and stay alive, not be destroyed and recreated.
    assertFalse("the activity was recreated", app.activity.isDestroyed());
  }
}
