// Stand-in for React Native's ReactContext (React Native's core is native code that cannot load on this JVM).
// It holds the native modules by the names JavaScript finds them under, tracks the current activity, hands
// activity results to every listener and delivers each emitted event, in order, to whatever listens on the
// JavaScript side.
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;

import com.facebook.react.modules.core.DeviceEventManagerModule.RCTDeviceEventEmitter;

import java.lang.ref.WeakReference;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class ReactContext extends ContextWrapper {
  private final Map<String, NativeModule> mNativeModules = new LinkedHashMap<>();
  private final CopyOnWriteArrayList<ActivityEventListener> mActivityEventListeners = new CopyOnWriteArrayList<>();
  private final CopyOnWriteArrayList<RCTDeviceEventEmitter> mDeviceEventListeners = new CopyOnWriteArrayList<>();
  /**
   * Runs every listener at once on the emitting thread; React Native queues events for its
   * JavaScript thread.
   */
  private final RCTDeviceEventEmitter mDeviceEventEmitter = (eventName, data) -> {
    synchronized (mDeviceEventListeners) {
      for (RCTDeviceEventEmitter listener : mDeviceEventListeners) {
        listener.emit(eventName, data);
      }
    }
  };
  private WeakReference<Activity> mCurrentActivity = new WeakReference<>(null);

  public ReactContext(Context base) {
    super(base);
  }

  public void registerNativeModule(NativeModule module) {
    mNativeModules.put(module.getName(), module);
  }

  public NativeModule getNativeModule(String moduleName) {
    return mNativeModules.get(moduleName);
  }

  public Collection<NativeModule> getNativeModules() {
    return mNativeModules.values();
  }

  public Activity getCurrentActivity() {
    return mCurrentActivity.get();
  }

  public void onHostResume(Activity activity) {
    mCurrentActivity = new WeakReference<>(activity);
  }

  public void onHostDestroy(Activity activity) {
    if (getCurrentActivity() == activity) {
      mCurrentActivity = new WeakReference<>(null);
    }
  }

  public void addActivityEventListener(ActivityEventListener listener) {
    mActivityEventListeners.add(listener);
  }

  public void removeActivityEventListener(ActivityEventListener listener) {
    mActivityEventListeners.remove(listener);
  }

  public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
    for (ActivityEventListener listener : mActivityEventListeners) {
      listener.onActivityResult(activity, requestCode, resultCode, data);
    }
  }

  /** The JavaScript side's DeviceEventEmitter.addListener: the listener gets every event sent after this call. */
  public void addDeviceEventListener(RCTDeviceEventEmitter listener) {
    mDeviceEventListeners.add(listener);
  }

  /**
   * Only RCTDeviceEventEmitter casts here; any other interface throws ClassCastException, unlike
   * React Native.
   */
  public <T extends JavaScriptModule> T getJSModule(Class<T> jsInterface) {
    return jsInterface.cast(mDeviceEventEmitter);
  }
}
