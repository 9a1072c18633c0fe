/*
 * Fetches the site's start page with a random user agent and collects every film link marked
 * itemprop="url". One link, picked at random, opens in ProfileFilmix. The screen only shows its
 * layout while waiting. It finishes in every outcome, so going back from the film does not return
 * here.
 */
package com.pellato.filmix.Views;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

import com.fedorvlasov.lazylist.MemoryCache;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.pellato.filmix.Helpers.Domain;

import java.util.ArrayList;
import java.util.Random;

import ru.talrolor.kino.hd.Helpers.AnyHelper;
import ru.talrolor.kino.hd.Helpers.Settings;
import ru.talrolor.kino.hd.R;

/**
 * Opens a film picked at random from the site's catalogue page in ProfileFilmix, then closes.
 */
public class Randomizer extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if (Settings.Theme.GetTheme(this).contains("White")) {
            setTheme(R.style.AppTheme);
        } else if (Settings.Theme.GetTheme(this).contains("Dark")) {
            setTheme(R.style.AppDarkTheme_actionBar);
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_randomizer);
        getSupportActionBar().setTitle(R.string.random_title);
        Ion.with(this)
                .load(Domain.Get(this))
                .userAgent(AnyHelper.RNDUserAgent(this))
                .asString()
                .setCallback(new FutureCallback<String>() {
                    @Override
                    public void onCompleted(Exception e, String h) {
                        ArrayList<String> links = new ArrayList<String>();
                        if (e == null) {
                            // Each pass drops everything up to and including the 21-character
                            // marker, then takes the link up to the next quote. h shrinks on every
                            // pass, so the loop stops once no marker is left.
                            while (h.contains("itemprop=\"url\" href=\"")) {
                                h = h.substring(h.indexOf("itemprop=\"url\" href=\"") + 21);
                                links.add(h.substring(0, h.indexOf("\"")));
                            }
                        }
                        // A failed request and a page without links both end here with the same
                        // toast.
                        if (links.isEmpty()) {
                            Toast.makeText(Randomizer.this, R.string.random_error, Toast.LENGTH_SHORT).show();
                        } else {
                            Intent intent = new Intent(Randomizer.this, ProfileFilmix.class);
                            // nextInt(size) gives 0 to size-1; for example, 12 links give an index
                            // from 0 to 11.
                            intent.putExtra("u", links.get(new Random().nextInt(links.size())));
                            startActivity(intent);
                        }
                        // Runs after either branch, so the screen never stays open once the page
                        // has been handled.
                        finish();
                    }
                });
    }

    @Override
    public void onStart() {
        super.onStart();
        MemoryCache.checkCache(this);
    }
}
