// Stand-in for React Native's ReactRootView (React Native's core is native code that cannot load on this JVM).
// It keeps the app key and launch options that the app was started with, as JavaScript would receive them.
package com.facebook.react;

import android.content.Context;
import android.os.Bundle;
import android.widget.FrameLayout;

public class ReactRootView extends FrameLayout {
  private String mJSModuleName;
  private Bundle mAppProperties;

  public ReactRootView(Context context) {
    super(context);
  }

  /**
   * Unlike React Native's, this only stores both values.
   */
  public void startReactApplication(String moduleName, Bundle initialProperties) {
    mJSModuleName = moduleName;
    mAppProperties = initialProperties;
  }

  public String getJSModuleName() {
    return mJSModuleName;
  }

  public Bundle getAppProperties() {
    return mAppProperties;
  }
}
