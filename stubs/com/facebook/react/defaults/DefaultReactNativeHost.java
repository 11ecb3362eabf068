// Stand-in for React Native's DefaultReactNativeHost (React Native's core is native code that cannot load on this
// JVM). Both engine choices are only taken: no JavaScript engine runs here.
package com.facebook.react.defaults;

import android.app.Application;

import com.facebook.react.ReactNativeHost;

public abstract class DefaultReactNativeHost extends ReactNativeHost {
  protected DefaultReactNativeHost(Application application) {
    super(application);
  }

  protected boolean isNewArchEnabled() {
    return false;
  }

  protected Boolean isHermesEnabled() {
    return true;
  }
}
