// Stand-in for React Native's NativeModule (React Native's core is native code that cannot load on this JVM).
package com.facebook.react.bridge;

public interface NativeModule {
  String getName();
}
