/*
 * Launches the app in Robolectric from its launcher intent: the launch activity is set up, must
 * finish, and the intent it started becomes the one MainActivity is built and set up with. The
 * resulting controller, activity and React context are kept for tests. From the constructor on,
 * every event sent to JavaScript is queued. nextEvent hands those events out in the order they
 * were sent.
 */
package com.mibetor.appv4;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.view.ViewGroup;

import com.facebook.react.ReactApplication;
import com.facebook.react.ReactRootView;
import com.facebook.react.bridge.ReactContext;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The app launched from its launcher intent, as a person starts it, with what its JavaScript side
 * would see: the root view it was started in, its native modules and the events they send.
 */
public final class RunningApp {
  public final ActivityController<MainActivity> controller;
  public final MainActivity activity;
  public final ReactContext reactContext;
  /**
   * Written by the listener on whatever thread emits and drained on the test thread, so it is a
   * blocking queue; being unbounded, add never blocks or fails.
   */
  private final BlockingQueue<Object[]> events = new LinkedBlockingQueue<>();

  private RunningApp(ActivityController<MainActivity> controller) {
    this.controller = controller;
    this.activity = controller.get();
    // Read right after setup(), so the host must have created its context by then; a null here
    // makes the next line throw.
    this.reactContext = ((ReactApplication) activity.getApplication())
        .getReactNativeHost().getReactInstanceManager().getCurrentReactContext();
    // Registered in the constructor, so only events sent after MainActivity's setup are captured.
    reactContext.addDeviceEventListener((name, data) -> events.add(new Object[] {name, data}));
  }

  public static RunningApp launch() throws Exception {
    Application application = RuntimeEnvironment.getApplication();
    Intent launcher = application.getPackageManager().getLaunchIntentForPackage(application.getPackageName());
    assertNotNull("no launcher activity", launcher);
    // Loads whatever class the launcher intent names rather than a fixed one.
    @SuppressWarnings("unchecked")
    Class<? extends Activity> first = (Class<? extends Activity>) Class.forName(launcher.getComponent().getClassName());
    Activity splash = Robolectric.buildActivity(first, launcher).setup().get();
    // setup() runs create, start and resume; the launch activity is expected to have started the
    // next activity and finished by the end.
    assertTrue("the launcher activity stays", splash.isFinishing());
    Intent next = shadowOf(splash).getNextStartedActivity();
    // Clears the started-activity record so tests that read it later see only what follows launch.
    shadowOf(splash).clearNextStartedActivities();
    return new RunningApp(Robolectric.buildActivity(MainActivity.class, next).setup());
  }

  public static void installGooglePhotos(boolean enabled) {
    PackageInfo info = new PackageInfo();
    info.packageName = "com.google.android.apps.photos";
    info.applicationInfo = new ApplicationInfo();
    info.applicationInfo.packageName = info.packageName;
    info.applicationInfo.enabled = enabled;
    shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
  }

  public ReactRootView rootView() {
    // The first child of the content frame is taken as the React root; any other view there makes
    // this cast throw.
    return (ReactRootView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
  }

  @SuppressWarnings("unchecked")
  public <T> T module(String name) {
    // The cast to T is unchecked here, so a wrong type fails only where the caller uses the
    // result.
    return (T) reactContext.getNativeModule(name);
  }

  /** The next event sent to JavaScript, as {name, data}, waiting a while for one from another thread. */
  public Object[] nextEvent() throws InterruptedException {
    // Ten seconds bounds the wait for events emitted on worker threads; null means none came in
    // time.
    Object[] event = events.poll(10, TimeUnit.SECONDS);
    assertNotNull("no event sent", event);
    return event;
  }
}
