/*
 * Registers the navigation bar color native module with React Native: createNativeModules wraps a
 * single NavigationBarColorModule built on the given application context, and createViewManagers
 * supplies no view managers, so the package adds no native UI components.
 */
package com.mibetor.appv4.navigationbarcolor;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class NavigationBarColorPackage implements ReactPackage {
  @Override
  public List<NativeModule> createNativeModules(ReactApplicationContext reactApplicationContext) {
    return Arrays.<NativeModule>asList(new NavigationBarColorModule(reactApplicationContext));
  }

  @Override
  public List<ViewManager> createViewManagers(ReactApplicationContext reactApplicationContext) {
    return Collections.emptyList();
  }
}
