// Stand-in for React Native's JavaScriptModule (React Native's core is native code that cannot load on this JVM).
package com.facebook.react.bridge;

public interface JavaScriptModule {
}
