// Stand-in for React Native's ReadableMap (React Native's core is native code that cannot load on this JVM).
package com.facebook.react.bridge;

import java.util.HashMap;

public interface ReadableMap {
  boolean hasKey(String name);

  boolean getBoolean(String name);

  int getInt(String name);

  String getString(String name);

  HashMap<String, Object> toHashMap();
}
