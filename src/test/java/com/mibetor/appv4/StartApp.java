package com.mibetor.appv4;

import android.os.Bundle;

import com.facebook.react.bridge.NativeModule;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start command: launches the app from its launcher intent and prints where it ends
 * and what its JavaScript side was handed.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
  /**
   * Prints rather than asserts. It fails only if launch or its own assertions fail.
   */
  @Test
  public void start() throws Exception {
    RunningApp app = RunningApp.launch();
    System.out.println("Activity: " + app.activity.getLocalClassName());
    System.out.println("App key: " + app.rootView().getJSModuleName());
    Bundle options = app.rootView().getAppProperties();
    // Every launch option the root view was given is printed with its stored value.
    for (String key : options.keySet()) {
      System.out.println("Launch option " + key + " = " + options.get(key));
    }
    for (NativeModule module : app.reactContext.getNativeModules()) {
      System.out.println("Native module: " + module.getName());
    }
  }
}
