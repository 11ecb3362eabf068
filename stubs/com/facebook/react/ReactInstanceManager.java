// Stand-in for React Native's ReactInstanceManager (React Native's core is native code that cannot load on this
// JVM). It makes one ReactApplicationContext with the native modules of every package, and hands the host
// activity's lifecycle and results on to it; there is no JavaScript engine behind it.
package com.facebook.react;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;

import java.util.List;

public class ReactInstanceManager {
  private final ReactApplicationContext mReactContext;

  ReactInstanceManager(Context context, List<ReactPackage> packages) {
    mReactContext = new ReactApplicationContext(context);
    // A repeated module name replaces the earlier module here; React Native throws instead.
    for (ReactPackage reactPackage : packages) {
      for (NativeModule module : reactPackage.createNativeModules(mReactContext)) {
        mReactContext.registerNativeModule(module);
      }
    }
  }

  public ReactContext getCurrentReactContext() {
    return mReactContext;
  }

  public void onHostResume(Activity activity) {
    mReactContext.onHostResume(activity);
  }

  public void onHostDestroy(Activity activity) {
    mReactContext.onHostDestroy(activity);
  }

  public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
    mReactContext.onActivityResult(activity, requestCode, resultCode, data);
  }
}
