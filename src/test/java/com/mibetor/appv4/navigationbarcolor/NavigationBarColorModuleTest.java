/*
 * Calls the navigation bar module with a colour string and a light flag, then checks the launched
 * activity's window. It checks the bar colour and whether the light-navigation-bar flag is set.
 * Each call resolves true on success or rejects with a code.
 */
package com.mibetor.appv4.navigationbarcolor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.view.View;
import android.view.Window;

import com.mibetor.appv4.RunningApp;
import com.mibetor.appv4.TestPromise;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NavigationBarColorModuleTest {

  private static TestPromise change(RunningApp app, String color, boolean light) {
    TestPromise promise = new TestPromise();
    app.<NavigationBarColorModule>module("NavigationBarColor").changeNavigationBarColor(color, light, promise);
    return promise;
  }

  private static boolean darkIcons(Window window) {
    // The flag is set for a light bar, on which the system draws dark icons.
    return (window.getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR) != 0;
  }

  @Test
  public void setsTheColourAndIconShade() throws Exception {
    RunningApp app = RunningApp.launch();
    Window window = app.activity.getWindow();

    assertEquals(true, change(app, "#FFFFFF", true).value());
    assertEquals(Color.WHITE, window.getNavigationBarColor());
    assertTrue(darkIcons(window));

    assertEquals(true, change(app, "#202020", false).value());
    assertEquals(Color.parseColor("#202020"), window.getNavigationBarColor());
    assertEquals(false, darkIcons(window));
  }

  @Test
  public void rejectsAnUnreadableColourAndNoActivity() throws Exception {
    RunningApp app = RunningApp.launch();
    assertEquals("E_INVALID_COLOR", change(app, "not a colour", true).rejection());
    // An unreadable colour leaves the bar at the colour it had after launch.
    assertEquals(Color.parseColor("#F2EDFA"), app.activity.getWindow().getNavigationBarColor());

    // With the activity destroyed there is no window left to change.
    app.controller.pause().stop().destroy();
    assertEquals("E_NO_ACTIVITY", change(app, "#FFFFFF", true).rejection());
  }
}
