/*
 * Builds the settings screen from two helpers. choice fills a spinner from a string array, selects
 * the stored position and stores each new pick through a callback. toggle binds a switch to a
 * BoolSetting in both directions. Some choices store the position itself; others map it through a
 * values array to a string, so each names array must line up with its values array. The
 * notifications switch also starts or cancels the alarm, and the domains button opens settings_4.
 */
package net.pellato.Views;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.Switch;

import com.fedorvlasov.lazylist.MemoryCache;
import com.pellato.filmix.Notification.Alarm;
import com.pellato.filmix.Notification.NotificationReceiver;

import java.util.Arrays;

import net.pellato.Views.Settings.settings_4;

import ru.talrolor.kino.hd.Helpers.Settings;
import ru.talrolor.kino.hd.R;

/**
 * Sets every stored value the app reads that no other screen sets, and opens settings_4 for the
 * domains. Each change is stored at once.
 */
public class new_settings extends AppCompatActivity {

    /**
     * Receives the selected position within the names array shown by the spinner.
     */
    private interface OnChoice {
        void chosen(int position);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if (Settings.Theme.GetTheme(this).contains("White")) {
            setTheme(R.style.AppTheme);
        } else if (Settings.Theme.GetTheme(this).contains("Dark")) {
            setTheme(R.style.AppDarkTheme_actionBar);
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_settings);
        getSupportActionBar().setTitle(R.string.settings);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The stored theme string is looked up in the values array, and settings_theme_names must
        // list the themes in the same order. An unknown stored value gives -1, which choice leaves
        // unselected.
        final String[] themes = getResources().getStringArray(R.array.settings_theme_values);
        choice(R.id.settings_theme, R.array.settings_theme_names, Arrays.asList(themes).indexOf(Settings.Theme.GetTheme(this)), new OnChoice() {
            @Override
            public void chosen(int position) {
                // The same key Settings.Theme reads; applies to screens opened from now on.
                PreferenceManager.getDefaultSharedPreferences(new_settings.this).edit().putString("theme", themes[position]).apply();
            }
        });
        final String[] types = getResources().getStringArray(R.array.settings_list_types);
        // The names and values are the same array here, so the stored string is exactly the one
        // displayed.
        choice(R.id.settings_list_type, R.array.settings_list_types, Arrays.asList(types).indexOf(Settings.DEFAULT_NEW_LIST_TYPE.get(this)), new OnChoice() {
            @Override
            public void chosen(int position) {
                Settings.DEFAULT_NEW_LIST_TYPE.set(new_settings.this, types[position]);
            }
        });
        // Stored as the position itself, an index into filmix_topbar_items.
        choice(R.id.settings_start_page, R.array.filmix_topbar_items, Settings.DEFAULT_TOPBAR_PAGE.get(this), new OnChoice() {
            @Override
            public void chosen(int position) {
                Settings.DEFAULT_TOPBAR_PAGE.set(new_settings.this, position);
            }
        });
        // Position 0 is "auto" (stored 0), position n is n columns.
        choice(R.id.settings_grid, R.array.settings_grid_columns, Settings.GRID_COLUMNS.get(this), new OnChoice() {
            @Override
            public void chosen(int position) {
                Settings.GRID_COLUMNS.set(new_settings.this, position);
            }
        });
        // The landscape counterpart, with the same encoding as the portrait setting above.
        choice(R.id.settings_grid_land, R.array.settings_grid_columns, Settings.GRID_COLUMNS_LAND.get(this), new OnChoice() {
            @Override
            public void chosen(int position) {
                Settings.GRID_COLUMNS_LAND.set(new_settings.this, position);
            }
        });
        // The same array serves as names and values, so the stored source is the displayed string.
        final String[] sources = getResources().getStringArray(R.array.settings_sources);
        choice(R.id.settings_source, R.array.settings_sources, Arrays.asList(sources).indexOf(Settings.VIDEO_SOURCES_DEFAULT.get(this)), new OnChoice() {
            @Override
            public void chosen(int position) {
                Settings.VIDEO_SOURCES_DEFAULT.set(new_settings.this, sources[position]);
            }
        });
        // Stored as "0" (ask), "1" or "2", the values Settings.Quality gives.
        choice(R.id.settings_quality, R.array.settings_qualities, Integer.parseInt(Settings.Quality.GetQuality(this)), new OnChoice() {
            @Override
            public void chosen(int position) {
                // Written as a string; for example, position 2 is stored as "2", which parseInt
                // above reads back as the selection.
                PreferenceManager.getDefaultSharedPreferences(new_settings.this).edit().putString("quality", String.valueOf(position)).apply();
            }
        });

        // Each switch starts at the stored value and writes every change back at once.
        toggle(R.id.settings_camrip, Settings.CAMRIP_SETTINGS);
        toggle(R.id.settings_images, Settings.DISABLE_IMAGES);
        toggle(R.id.settings_beta, Settings.BETA_SEARCH);
        toggle(R.id.settings_donate, Settings.DonateBtn);
        // The listener set here replaces the one toggle attached, so this switch both stores its
        // value and manages the alarm.
        Switch notifications = toggle(R.id.settings_notifications, Settings.NOTIFICATIONS_STATE);
        notifications.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean checked) {
                // The state is stored in both branches, before the alarm is started or cancelled.
                Settings.NOTIFICATIONS_STATE.set(new_settings.this, checked);
                if (checked) {
                    Alarm.Start(new_settings.this);
                } else {
                    // The same PendingIntent Alarm.Start schedules.
                    ((AlarmManager) getSystemService(ALARM_SERVICE)).cancel(PendingIntent.getBroadcast(new_settings.this, 0,
                            new Intent(new_settings.this, NotificationReceiver.class), PendingIntent.FLAG_UPDATE_CURRENT));
                }
            }
        });
    }

    /**
     * Attaches the adapter, then sets the initial selection without animation, then adds the
     * listener. A current value outside 0 to count-1, such as -1 from indexOf, leaves the spinner
     * on its first item and stores nothing.
     */
    private void choice(int spinner, int names, int current, final OnChoice onChoice) {
        final Spinner s = findViewById(spinner);
        s.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, getResources().getStringArray(names)));
        if (current >= 0 && current < s.getCount()) s.setSelection(current, false);
        s.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {
                onChoice.chosen(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
    }

    /**
     * Returns the switch so a caller can replace its listener, as the notifications switch does.
     */
    private Switch toggle(int id, final Settings.BoolSetting setting) {
        Switch s = findViewById(id);
        s.setChecked(setting.get(this));
        s.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean checked) {
                setting.set(new_settings.this, checked);
            }
        });
        return s;
    }

    public void on_domains_click(View view) {
        // Only opens the domain screen; nothing is stored here.
        startActivity(new Intent(this, settings_4.class));
    }

    @Override
    public void onStart() {
        super.onStart();
        MemoryCache.checkCache(this);
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }
}
