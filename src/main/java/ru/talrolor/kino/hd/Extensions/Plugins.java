package ru.talrolor.kino.hd.Extensions;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.fedorvlasov.lazylist.MemoryCache;

import ru.talrolor.kino.hd.Helpers.Settings;
import ru.talrolor.kino.hd.R;

/**
 * The plugin apps the code knows, each shown as installed or not; a tap opens its store page.
 */
public class Plugins extends AppCompatActivity {
    ListView list;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme must be set before super.onCreate and setContentView or it does not apply to
        // this screen. A stored value holding neither word keeps the activity's existing theme.
        if (Settings.Theme.GetTheme(this).contains("White")) {
            setTheme(R.style.AppTheme);
        } else if (Settings.Theme.GetTheme(this).contains("Dark")) {
            setTheme(R.style.AppDarkTheme_actionBar);
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_plugins);
        getSupportActionBar().setTitle(R.string.plugins_title);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Final so the click listener can read it. Row i of the list is package i of this array.
        final String[] packages = getResources().getStringArray(R.array.plugins_packages);
        list = findViewById(R.id.plugins_list);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // The store app if there is one, else the same page in the browser.
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packages[i])));
                } catch (ActivityNotFoundException anfe) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packages[i])));
                }
            }
        });
    }

    /**
     * Filled on every start, so a plugin installed from its store page shows as installed on return.
     */
    @Override
    public void onStart() {
        super.onStart();
        final String[] packages = getResources().getStringArray(R.array.plugins_packages);
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_2,
                android.R.id.text1, getResources().getStringArray(R.array.plugins_names)) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // The parent adapter fills text1 with the plugin name from plugins_names. Only
                // text2, the install state, is set here.
                View row = super.getView(position, convertView, parent);
                boolean installed;
                try {
                    // getPackageInfo throws when the package is absent, and any exception counts
                    // as not installed. This runs each time a row is drawn, so the state is never
                    // older than the last redraw.
                    getPackageManager().getPackageInfo(packages[position], 0);
                    installed = true;
                } catch (Exception e) {
                    installed = false;
                }
                ((TextView) row.findViewById(android.R.id.text2)).setText(installed ? R.string.plugin_installed : R.string.plugin_not_installed);
                return row;
            }
        });
        MemoryCache.checkCache(this);
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Up just closes this screen, returning to whatever screen opened it.
        finish();
        return true;
    }
}
