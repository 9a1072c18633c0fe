/*
 * Shows the donate layout under the chosen theme, and opens the donation link from string
 * resources when the button is pressed. on_donate_click is public and takes a View, the shape an
 * android:onClick handler needs, so renaming it or changing its signature breaks that binding.
 */
package ru.talrolor.kino.hd.Views;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.pellato.filmix.Helpers.WebLauncher;

import ru.talrolor.kino.hd.Helpers.Settings;
import ru.talrolor.kino.hd.R;

/**
 * How to support the project, with the payment page opened in the browser.
 */
public class Donate extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate so it applies, the same way as the other screens.
        if (Settings.Theme.GetTheme(this).contains("White")) {
            setTheme(R.style.AppTheme);
        } else if (Settings.Theme.GetTheme(this).contains("Dark")) {
            setTheme(R.style.AppDarkTheme_actionBar);
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_donate);
        getSupportActionBar().setTitle(R.string.donate_title);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    public void on_donate_click(View view) {
        WebLauncher.Open(this, getString(R.string.donate_link));
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }
}
