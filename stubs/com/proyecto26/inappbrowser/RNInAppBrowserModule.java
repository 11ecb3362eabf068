// Stand-in for the React Native in-app browser library's module, built only inside React Native's own build.
// Warming the browser up needs a browser's Custom Tabs service, and there is none here, so onStart does nothing.
package com.proyecto26.inappbrowser;

import android.app.Activity;

public class RNInAppBrowserModule {
  public static void onStart(Activity activity) {
  }
}
