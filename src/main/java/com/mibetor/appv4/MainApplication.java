/*
 * Configures the application process. Its React Native host loads the index bundle with Hermes, no
 * developer support and the old architecture, and adds two app-specific packages to the autolinked
 * ones. Startup registers the orientation lifecycle callbacks and applies the splash theme chosen
 * by night mode. It then initialises Facebook app events, SoLoader and the Flipper hook, in that
 * order.
 */
package com.mibetor.appv4;

import android.app.Application;
import android.content.res.Configuration;

import com.facebook.CallbackManager;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.react.PackageList;
import com.facebook.react.ReactApplication;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.facebook.react.defaults.DefaultReactNativeHost;
import com.facebook.soloader.SoLoader;
import com.mibetor.appv4.medialauncher.MediaLauncherPackage;
import com.mibetor.appv4.navigationbarcolor.NavigationBarColorPackage;

import java.util.List;

import org.wonday.orientation.OrientationActivityLifecycle;

public class MainApplication extends Application implements ReactApplication {
  private static CallbackManager mCallbackManager = CallbackManager.Factory.create();

  private final ReactNativeHost mReactNativeHost =
      new DefaultReactNativeHost(this) {
        @Override
        public boolean getUseDeveloperSupport() {
          return false;
        }

        @Override
        protected List<ReactPackage> getPackages() {
          @SuppressWarnings("UnnecessaryLocalVariable")
          List<ReactPackage> packages = new PackageList(this).getPackages();
          // Appended after the autolinked packages, so the media launcher and navigation bar
          // colour packages are offered to the React instance alongside them.
          packages.add(new MediaLauncherPackage());
          packages.add(new NavigationBarColorPackage());
          return packages;
        }

        @Override
        protected String getJSMainModuleName() {
          return "index";
        }

        @Override
        protected boolean isNewArchEnabled() {
          return false;
        }

        @Override
        protected Boolean isHermesEnabled() {
          return true;
        }
      };

  @Override
  public ReactNativeHost getReactNativeHost() {
    return mReactNativeHost;
  }

  @Override
  public void onCreate() {
    // Registered before super.onCreate so the callbacks see every activity created afterwards.
    registerActivityLifecycleCallbacks(OrientationActivityLifecycle.getInstance());
    boolean isDarkMode =
    (getApplicationContext().getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) ==
      Configuration.UI_MODE_NIGHT_YES;
    // Only UI_MODE_NIGHT_YES selects the dark splash theme; any other night setting gets the light
    // one.
    if(isDarkMode) {
      setTheme(R.style.SplashThemeDark);
    } else {
      setTheme(R.style.SplashTheme);
    }
    super.onCreate();
    AppEventsLogger.activateApp(this);
    // SoLoader.init runs before the React instance manager is requested on the next line, so
    // native library loading is set up first.
    SoLoader.init(this, /* native exopackage */ false);
    ReactNativeFlipper.initializeFlipper(this, getReactNativeHost().getReactInstanceManager());
  }
}
