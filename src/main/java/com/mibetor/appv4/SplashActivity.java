/*
 * Shows the splash theme that matches the system night mode, then at once starts MainActivity and
 * finishes itself so it is not left on the back stack.
 */
package com.mibetor.appv4;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public class SplashActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        boolean isDarkMode =
            (getApplicationContext().getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) ==
              Configuration.UI_MODE_NIGHT_YES;
        // The theme is set before super.onCreate so that it applies to this activity's window.
        if(isDarkMode) {
          setTheme(R.style.SplashThemeDark);
        } else {
          setTheme(R.style.SplashTheme);
        }
        super.onCreate(savedInstanceState);
        Intent newIntent = new Intent(SplashActivity.this, MainActivity.class);
        startActivity(newIntent);
        finish();
    }
}
