// Stand-in for React Native's DefaultReactActivityDelegate (React Native's core is native code that cannot load on
// this JVM). Fabric is a renderer and is not rebuilt, so the flag is only taken.
package com.facebook.react.defaults;

import com.facebook.react.ReactActivity;
import com.facebook.react.ReactActivityDelegate;

public class DefaultReactActivityDelegate extends ReactActivityDelegate {
  public DefaultReactActivityDelegate(ReactActivity activity, String mainComponentName, boolean fabricEnabled) {
    super(activity, mainComponentName);
  }
}
