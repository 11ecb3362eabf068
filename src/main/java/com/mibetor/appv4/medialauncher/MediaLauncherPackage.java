/*
 * Hands React Native one native module, a MediaLauncherModule built on the application context,
 * and an empty list of view managers.
 */
package com.mibetor.appv4.medialauncher;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Registers the media picker native module with React Native. It supplies no view managers.
 */
public class MediaLauncherPackage implements ReactPackage {
  @Override
  public List<NativeModule> createNativeModules(ReactApplicationContext reactApplicationContext) {
    // A new module instance is made each time React Native asks, and Arrays.asList returns a
    // fixed-size list.
    return Arrays.<NativeModule>asList(new MediaLauncherModule(reactApplicationContext));
  }

  @Override
  public List<ViewManager> createViewManagers(ReactApplicationContext reactApplicationContext) {
    // Collections.emptyList returns a shared, immutable list.
    return Collections.emptyList();
  }
}
