// Stand-in for the Facebook SDK's AppEventsLogger (Facebook's app events service, not rebuilt here): activating
// it reports nothing anywhere.
package com.facebook.appevents;

import android.app.Application;

public class AppEventsLogger {
  public static void activateApp(Application application) {
  }
}
