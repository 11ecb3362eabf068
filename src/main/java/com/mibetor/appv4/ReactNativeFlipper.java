package com.mibetor.appv4;

import android.content.Context;

import com.facebook.react.ReactInstanceManager;

public class ReactNativeFlipper {
    /**
     * Does nothing with either argument; it keeps the call in MainApplication.onCreate valid.
     */
    public static void initializeFlipper(
            Context context, ReactInstanceManager reactInstanceManager) {
        // Intentionally empty: Flipper is not initialized.
    }
}
