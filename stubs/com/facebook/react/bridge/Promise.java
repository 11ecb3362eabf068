// Stand-in for React Native's Promise (React Native's core is native code that cannot load on this JVM).
package com.facebook.react.bridge;

public interface Promise {
  void resolve(Object value);

  void reject(String code, String message);

  void reject(String code, String message, Throwable throwable);

  void reject(Throwable throwable);

  void reject(String message);
}
