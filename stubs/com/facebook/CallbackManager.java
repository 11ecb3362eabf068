// Stand-in for the Facebook SDK's CallbackManager (Facebook sign-in, a service that is not rebuilt here).
package com.facebook;

/**
 * The SDK's interface declares onActivityResult; this one declares nothing.
 */
public interface CallbackManager {
  class Factory {
    public static CallbackManager create() {
      return new CallbackManager() {
      };
    }
  }
}
