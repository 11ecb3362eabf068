// Stand-in for the React Native splash screen library, built only inside React Native's own build. show really
// shows a dialog in the given theme over the activity; JavaScript would hide it once the app has loaded.
package org.devio.rn.splashscreen;

import android.app.Activity;
import android.app.Dialog;
import android.view.WindowManager;

public class SplashScreen {
  public static void show(Activity activity, int themeResId, boolean fullScreen) {
    activity.runOnUiThread(() -> {
      // Unlike the library, this keeps no hold on the dialog for a later hide.
      Dialog dialog = new Dialog(activity, themeResId);
      dialog.setCancelable(false);
      if (fullScreen) {
        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN);
      }
      if (!activity.isFinishing()) {
        dialog.show();
      }
    });
  }
}
