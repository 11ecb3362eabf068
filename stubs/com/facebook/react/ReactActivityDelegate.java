// Stand-in for React Native's ReactActivityDelegate (React Native's core is native code that cannot load on this
// JVM). On create it starts the app under its main component name with the launch options in a ReactRootView.
package com.facebook.react;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class ReactActivityDelegate {
  private final Activity mActivity;
  private final String mMainComponentName;

  public ReactActivityDelegate(ReactActivity activity, String mainComponentName) {
    mActivity = activity;
    mMainComponentName = mainComponentName;
  }

  protected Bundle getLaunchOptions() {
    return null;
  }

  public ReactInstanceManager getReactInstanceManager() {
    return ((ReactApplication) mActivity.getApplication()).getReactNativeHost().getReactInstanceManager();
  }

  /**
   * Unlike React Native, this builds no instance manager; the first comes at onResume.
   */
  protected void onCreate(Bundle savedInstanceState) {
    ReactRootView rootView = new ReactRootView(mActivity);
    rootView.startReactApplication(mMainComponentName, getLaunchOptions());
    mActivity.setContentView(rootView);
  }

  protected void onResume() {
    getReactInstanceManager().onHostResume(mActivity);
  }

  protected void onDestroy() {
    getReactInstanceManager().onHostDestroy(mActivity);
  }

  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    getReactInstanceManager().onActivityResult(mActivity, requestCode, resultCode, data);
  }
}
