// Stand-in for SoLoader, which loads React Native's native libraries: none are built for this JVM, so there is
// nothing to load.
package com.facebook.soloader;

import android.content.Context;

public class SoLoader {
  public static void init(Context context, boolean nativeExopackage) {
  }
}
