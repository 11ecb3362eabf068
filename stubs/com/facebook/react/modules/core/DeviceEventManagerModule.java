// Stand-in for React Native's DeviceEventManagerModule (React Native's core is native code that cannot load on
// this JVM): only the JavaScript-side emitter that native modules send events through.
package com.facebook.react.modules.core;

import com.facebook.react.bridge.JavaScriptModule;

public class DeviceEventManagerModule {
  public interface RCTDeviceEventEmitter extends JavaScriptModule {
    void emit(String eventName, Object data);
  }
}
