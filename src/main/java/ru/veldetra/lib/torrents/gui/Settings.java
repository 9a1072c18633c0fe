/*
 * Edits the torrent search settings: onCreate fills three fields from Prefs, and Save writes them
 * back. The up arrow is routed through onBackPressed, so both back and up save. Leaving the screen
 * any other way saves nothing.
 */
package ru.veldetra.lib.torrents.gui;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.EditText;

import ru.talrolor.kino.hd.R;
import ru.veldetra.lib.torrents.Helpers.Prefs;

/**
 * Torrent search settings: rows per source and the torrent site domains, saved on back or up.
 */
public class Settings extends AppCompatActivity {
    private EditText count;
    private EditText torrentino;
    private EditText fast;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The caller's "theme" boolean extra picks the dark style. Without it, the activity keeps
        // its own theme.
        if (getIntent().getBooleanExtra("theme", false)) {
            setTheme(R.style.AppDarkTheme_actionBar);
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_torrents_settings);
        getSupportActionBar().setTitle(R.string.settings);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        count = findViewById(R.id.torrents_count);
        torrentino = findViewById(R.id.torrentino_domain);
        fast = findViewById(R.id.fast_domain);
        count.setText(String.valueOf(Prefs.Count.Get(this)));
        torrentino.setText(Prefs.Torrentino.Get(this));
        fast.setText(Prefs.Fast.Get(this));
    }

    private void Save() {
        try {
            // An empty or non-numeric count, such as "" or "abc", is stored as 0, meaning no
            // limit. " 25 " is trimmed and stored as 25.
            Prefs.Count.Set(this, Integer.parseInt(count.getText().toString().trim()));
        } catch (NumberFormatException e) {
            Prefs.Count.Set(this, 0);
        }
        // The domains are saved exactly as typed, without trimming.
        Prefs.Torrentino.Set(this, torrentino.getText().toString());
        Prefs.Fast.Set(this, fast.getText().toString());
    }

    @Override
    public void onBackPressed() {
        // Save runs before super because super finishes the activity.
        Save();
        super.onBackPressed();
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }
}
