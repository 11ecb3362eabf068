/*
 * Hands React Native one native module, a GooglePhotosModule built on the application context, and
 * an empty list of view managers.
 */
package com.mibetor.googlephotos;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Registers the Google Photos module with React Native. It supplies no view managers.
 */
public class GooglePhotosPackage implements ReactPackage {

    @Override
    public List<NativeModule> createNativeModules(
            ReactApplicationContext reactContext) {
        // A new module instance is made on each call, and Arrays.asList returns a fixed-size list.
        return Arrays.<NativeModule>asList(
          new GooglePhotosModule(reactContext)
        );
    }

    @Override
    public List<ViewManager> createViewManagers(
            ReactApplicationContext reactContext) {
        // Collections.emptyList returns a shared, immutable list.
        return Collections.emptyList();
    }
}
