/*
 * Lets the user view and edit the five domain strings held in Settings. onCreate copies the stored
 * values into text fields, and both back and up navigation write the fields back unchanged, empty
 * or not. update_all_domains downloads a JSON object of domains, then stores and displays all five
 * values, or shows an error toast if any step fails.
 */
package net.pellato.Views.Settings;

import android.content.Context;
import android.os.Bundle;
import android.support.design.widget.TextInputEditText;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;

import org.json.JSONObject;

import ru.talrolor.kino.hd.Helpers.Settings;
import ru.talrolor.kino.hd.R;

public class settings_4 extends AppCompatActivity {

    /**
     * One text field per domain setting, each read from and written to the Settings key with the
     * matching name.
     */
    TextInputEditText filmix;
    TextInputEditText kodik;
    TextInputEditText zona;
    TextInputEditText onlainfilm;
    TextInputEditText rutor;

    /**
     * Saves every field as typed, with no validation, before the default back handling closes the
     * screen.
     */
    @Override
    public void onBackPressed() {
        Settings.DEFAULT_FILMIX_DOMAIN.set(this, filmix.getText().toString());
        Settings.DEFAULT_KODIK_DOMAIN.set(this, kodik.getText().toString());
        Settings.DEFAULT_ZONA_DOMAIN.set(this, zona.getText().toString());
        Settings.DEFAULT_ONLAINFILM_DOMAIN.set(this, onlainfilm.getText().toString());
        Settings.DEFAULT_RUTOR_DOMAIN.set(this, rutor.getText().toString());

        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate so the layout below is inflated with the chosen theme.
        if(Settings.Theme.GetTheme(this).contains("White")) {
            setTheme(R.style.AppTheme);
        } else if(Settings.Theme.GetTheme(this).contains("Dark")) {
            setTheme(R.style.AppDarkTheme_actionBar);
        }
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_settings_4);

        getSupportActionBar().setTitle(R.string.settings);
        getSupportActionBar().setSubtitle(getString(R.string.settings_domain));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        filmix = findViewById(R.id.filmix_domain);
        kodik = findViewById(R.id.kodik_domain);
        zona = findViewById(R.id.zona_domain);
        onlainfilm = findViewById(R.id.onlainfilm_domain);
        rutor = findViewById(R.id.rutor_domain);

        filmix.setText(Settings.DEFAULT_FILMIX_DOMAIN.get(this));
        kodik.setText(Settings.DEFAULT_KODIK_DOMAIN.get(this));
        zona.setText(Settings.DEFAULT_ZONA_DOMAIN.get(this));
        onlainfilm.setText(Settings.DEFAULT_ONLAINFILM_DOMAIN.get(this));
        rutor.setText(Settings.DEFAULT_RUTOR_DOMAIN.get(this));
    }

    @Override
    public boolean onSupportNavigateUp(){
        Settings.DEFAULT_FILMIX_DOMAIN.set(this, filmix.getText().toString());
        Settings.DEFAULT_KODIK_DOMAIN.set(this, kodik.getText().toString());
        Settings.DEFAULT_ZONA_DOMAIN.set(this, zona.getText().toString());
        Settings.DEFAULT_ONLAINFILM_DOMAIN.set(this, onlainfilm.getText().toString());
        Settings.DEFAULT_RUTOR_DOMAIN.set(this, rutor.getText().toString());

        // Calls the superclass onBackPressed, not this class's override, so the fields are saved
        // only once, just above.
        super.onBackPressed();
        return true;
    }

    /**
     * Its View parameter is unused; a progress dialog stays open until the download callback
     * finishes.
     */
    public void update_all_domains(View view) {
        // The time in seconds is added to the URL, so each request has a unique address; together
        // with noCache, this keeps a stored copy from being returned.
        long time= System.currentTimeMillis();
        time = time / 1000L;

        // Kept as a local so the anonymous callback can pass the activity as a Context.
        Context that = this;
        final MaterialDialog loading;
        loading = new MaterialDialog.Builder(this)
                .content(R.string.getting_info_about_domains)
                .progressIndeterminateStyle(true)
                .progress(true, 0)
                .show();
        Ion.with(this)
                .load("https://pellato.example/api/domains.json?timestamp=" + time)
                .noCache()
                .asString()
                .withResponse()
                .setCallback(new FutureCallback<Response<String>>() {
                    @Override
                    public void onCompleted(Exception e, Response<String> jsonResult) {
                        // All five keys are read before anything is stored, so a missing key
                        // throws before any setting changes; a failed request, a missing result or
                        // a malformed body also lands in the catch.
                        try {
                            JSONObject jsonObject = new JSONObject(jsonResult.getResult());

                            String _filmix = jsonObject.getString("filmix");
                            String _kodik = jsonObject.getString("kodik");
                            String _zona = jsonObject.getString("zona");
                            String _onlainfilm = jsonObject.getString("onlainfilm");
                            String _rutor = jsonObject.getString("rutor");

                            Settings.DEFAULT_FILMIX_DOMAIN.set(that, _filmix);
                            Settings.DEFAULT_KODIK_DOMAIN.set(that, _kodik);
                            Settings.DEFAULT_ZONA_DOMAIN.set(that, _zona);
                            Settings.DEFAULT_ONLAINFILM_DOMAIN.set(that, _onlainfilm);
                            Settings.DEFAULT_RUTOR_DOMAIN.set(that, _rutor);

                            filmix.setText(_filmix);
                            kodik.setText(_kodik);
                            zona.setText(_zona);
                            onlainfilm.setText(_onlainfilm);
                            rutor.setText(_rutor);


                        } catch (Exception ex) {
                            Toast.makeText(that, R.string.domains_not_downloaded_error, Toast.LENGTH_SHORT).show();
                        }

                        // Runs after both success and failure, so the progress dialog never stays
                        // on screen.
                        loading.dismiss();
                    }
                });
    }
}
