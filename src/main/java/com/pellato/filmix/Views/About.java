/*
 * Shows the app's version on a screen themed from the stored setting, and closes on the action
 * bar's up arrow.
 */
package com.pellato.filmix.Views;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

import ru.talrolor.kino.hd.Helpers.Settings;
import ru.talrolor.kino.hd.R;

/**
 * The app's name and version.
 */
public class About extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // A theme string with neither "White" nor "Dark" keeps the activity's default theme.
        // setTheme runs before the layout is inflated, so the chosen style applies to it.
        if (Settings.Theme.GetTheme(this).contains("White")) {
            setTheme(R.style.AppTheme);
        } else if (Settings.Theme.GetTheme(this).contains("Dark")) {
            setTheme(R.style.AppDarkTheme_actionBar);
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        String version = "";
        try {
            // If the package lookup throws, version stays empty and the formatted text is shown
            // without a version.
            version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (Exception ignored) {
        }
        ((TextView) findViewById(R.id.about_version)).setText(getString(R.string.about_version, version));
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }
}
