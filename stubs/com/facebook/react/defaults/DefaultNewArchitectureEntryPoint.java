// Stand-in for React Native's DefaultNewArchitectureEntryPoint (React Native's core is native code that cannot load
// on this JVM). The new architecture is never loaded here, so Fabric stays off.
package com.facebook.react.defaults;

public class DefaultNewArchitectureEntryPoint {
  public static boolean getFabricEnabled() {
    return false;
  }
}
