// Stand-in for React Native's ReactApplication (React Native's core is native code that cannot load on this JVM).
package com.facebook.react;

public interface ReactApplication {
  ReactNativeHost getReactNativeHost();
}
