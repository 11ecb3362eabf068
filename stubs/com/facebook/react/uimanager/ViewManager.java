// Stand-in for React Native's ViewManager (React Native's core is native code that cannot load on this JVM).
// The project's packages supply none.
package com.facebook.react.uimanager;

public abstract class ViewManager {
}
