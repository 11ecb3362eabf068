// Stand-in for React Native's WritableArray (React Native's core is native code that cannot load on this JVM).
package com.facebook.react.bridge;

import java.util.ArrayList;

public interface WritableArray {
  void pushMap(ReadableMap map);

  ArrayList<Object> toArrayList();
}
