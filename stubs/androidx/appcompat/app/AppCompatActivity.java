// Stand-in for AndroidX AppCompat's AppCompatActivity, served only as an Android library that needs the Android
// Gradle build's resource merge. The app uses framework themes, so the plain Activity does its work.
package androidx.appcompat.app;

import android.app.Activity;

public class AppCompatActivity extends Activity {
}
