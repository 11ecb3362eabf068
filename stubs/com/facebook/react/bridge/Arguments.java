// Stand-in for React Native's Arguments (React Native's core is native code that cannot load on this JVM): maps and arrays are plain Java ones.
package com.facebook.react.bridge;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Reading a missing key with getBoolean or getInt fails here with a NullPointerException from
 * unboxing null, whereas React Native's native maps throw NoSuchKeyException.
 */
public class Arguments {
  public static WritableMap createMap() {
    return new JavaOnlyMap();
  }

  public static WritableArray createArray() {
    return new JavaOnlyArray();
  }

  private static Object plain(Object value) {
    if (value instanceof ReadableMap) {
      return ((ReadableMap) value).toHashMap();
    }
    return value instanceof WritableArray ? ((WritableArray) value).toArrayList() : value;
  }

  private static class JavaOnlyMap extends HashMap<String, Object> implements WritableMap {
    @Override
    public boolean hasKey(String name) {
      return containsKey(name);
    }

    @Override
    public boolean getBoolean(String name) {
      return (Boolean) get(name);
    }

    @Override
    public int getInt(String name) {
      return ((Number) get(name)).intValue();
    }

    @Override
    public String getString(String name) {
      return (String) get(name);
    }

    @Override
    public HashMap<String, Object> toHashMap() {
      HashMap<String, Object> map = new HashMap<>();
      forEach((key, value) -> map.put(key, plain(value)));
      return map;
    }

    @Override
    public void putBoolean(String key, boolean value) {
      put(key, value);
    }

    @Override
    public void putInt(String key, int value) {
      put(key, value);
    }

    @Override
    public void putDouble(String key, double value) {
      put(key, value);
    }

    @Override
    public void putString(String key, String value) {
      put(key, value);
    }

    @Override
    public void putMap(String key, ReadableMap value) {
      put(key, value);
    }

    @Override
    public void putArray(String key, WritableArray value) {
      put(key, value);
    }
  }

  private static class JavaOnlyArray extends ArrayList<Object> implements WritableArray {
    @Override
    public void pushMap(ReadableMap map) {
      add(map);
    }

    @Override
    public ArrayList<Object> toArrayList() {
      ArrayList<Object> list = new ArrayList<>();
      forEach(value -> list.add(plain(value)));
      return list;
    }
  }
}
