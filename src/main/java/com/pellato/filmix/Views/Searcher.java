/*
 * Runs a site search when the keyboard's search action is pressed with non-blank text. It fetches
 * the results page and lists each article block through the ItemsMain adapter. ITEMS_URI holds the
 * film link for each row at the same index, so a tap opens ProfileFilmix with the matching link.
 * The loading view shows for the length of the request. The empty view appears only after a
 * successful search returns no articles.
 */
package com.pellato.filmix.Views;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.fedorvlasov.lazylist.MemoryCache;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;
import com.pellato.filmix.Adapters.ItemsMain;
import com.pellato.filmix.Helpers.Domain;

import java.util.ArrayList;

import ru.talrolor.kino.hd.Helpers.AnyHelper;
import ru.talrolor.kino.hd.Helpers.Settings;
import ru.talrolor.kino.hd.R;

/**
 * The site's search: results are article blocks like the catalogue's, shown and opened the same way.
 */
public class Searcher extends AppCompatActivity {
    /**
     * Index i is the link of list row i; it is rebuilt on every successful search.
     */
    private ArrayList<String> ITEMS_URI = new ArrayList<String>();
    ListView lst;
    View loading;
    View empty;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if (Settings.Theme.GetTheme(this).contains("White")) {
            setTheme(R.style.AppTheme);
        } else if (Settings.Theme.GetTheme(this).contains("Dark")) {
            setTheme(R.style.AppDarkTheme_actionBar);
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_searcher);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        lst = findViewById(R.id.searcher_list);
        loading = findViewById(R.id.searcher_loading);
        empty = findViewById(R.id.searcher_empty);
        lst.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                Intent intent = new Intent(Searcher.this, ProfileFilmix.class);
                // The row position is used directly as an index into ITEMS_URI.
                intent.putExtra("u", ITEMS_URI.get(i));
                startActivity(intent);
            }
        });
        ((EditText) findViewById(R.id.searcher_query)).setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Other editor actions and blank queries return false, so the event is not
                // consumed. The query is trimmed, so surrounding spaces never reach the URL.
                if (actionId == EditorInfo.IME_ACTION_SEARCH && v.getText().toString().trim().length() > 0) {
                    Search(v.getText().toString().trim());
                    return true;
                }
                return false;
            }
        });
    }

    /**
     * Shows the loading view and hides the empty note. It then requests <domain>/search/<query>,
     * with the query encoded by Uri.encode; for example, "star wars" becomes "star%20wars".
     */
    private void Search(String query) {
        loading.setVisibility(View.VISIBLE);
        empty.setVisibility(View.GONE);
        Ion.with(this)
                .load(String.format("%s/search/%s", Domain.Get(this), Uri.encode(query)))
                .userAgent(AnyHelper.RNDUserAgent(this))
                .asString()
                .withResponse()
                .setCallback(new FutureCallback<Response<String>>() {
                    @Override
                    public void onCompleted(Exception e, Response<String> result) {
                        // Hidden before the error check, so it never stays up after a failure; on
                        // error the previous results stay listed.
                        loading.setVisibility(View.GONE);
                        if (e != null) {
                            Toast.makeText(Searcher.this, R.string.search_error, Toast.LENGTH_SHORT).show();
                            return;
                        }
                        // Article blocks cut out the way FilmixMain.Parse does.
                        String h = result.getResult();
                        ArrayList<String> items = new ArrayList<String>();
                        ITEMS_URI = new ArrayList<String>();
                        // Each pass cuts from the next "<article c" to its "</article>" and keeps
                        // that block as a row. It then continues from the closing tag, which holds
                        // no "<article c", so the loop always advances. The link is read after the
                        // 21-character itemprop marker, up to the next quote.
                        while (h.contains("<article c")) {
                            String article = h.substring(h.indexOf("<article c"));
                            int div = article.indexOf("</article>");
                            h = article.substring(div);
                            String cur = article.substring(0, div);
                            String url = cur.substring(cur.indexOf("itemprop=\"url\" href=\"") + 21);
                            items.add(cur);
                            ITEMS_URI.add(url.substring(0, url.indexOf("\"")));
                        }
                        // The adapter receives the raw article markup, in the same order as
                        // ITEMS_URI.
                        lst.setAdapter(new ItemsMain(Searcher.this, items.toArray(new String[items.size()])));
                        // Runs only after a successful request, so a failed search never shows the
                        // empty note.
                        empty.setVisibility(items.isEmpty() ? View.VISIBLE : View.GONE);
                    }
                });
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
