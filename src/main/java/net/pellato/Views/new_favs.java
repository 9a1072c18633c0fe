/*
 * Shows one locally stored list, where each entry is a JSON string with name, desc, poster and
 * link. onStart reloads ITEMS from the chosen Sql.Profile list and sets a fresh adapter. The
 * adapter and the click listener both read that array by row index, so a tap opens ProfileFilmix
 * with that entry's link. Posters load through Picasso unless images are disabled or the stored
 * address does not start with "http".
 */
package net.pellato.Views;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.fedorvlasov.lazylist.MemoryCache;
import com.pellato.filmix.Views.ProfileFilmix;
import com.squareup.picasso.Picasso;

import org.json.JSONObject;

import ru.talrolor.kino.hd.Helpers.Settings;
import ru.talrolor.kino.hd.Helpers.Sql;
import ru.talrolor.kino.hd.R;

/**
 * One of the local lists: extra "i" 0 favourites, 1 watch later, 2 history; extra "t" the title.
 */
public class new_favs extends AppCompatActivity {
    /**
     * Null until the first onStart. The click listener set in onCreate reads it only on a tap, and
     * onStart has filled it by then.
     */
    private String[] ITEMS;
    ListView list;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if (Settings.Theme.GetTheme(this).contains("White")) {
            setTheme(R.style.AppTheme);
        } else if (Settings.Theme.GetTheme(this).contains("Dark")) {
            setTheme(R.style.AppDarkTheme_actionBar);
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_favs);
        getSupportActionBar().setTitle(getIntent().getStringExtra("t"));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        list = findViewById(R.id.new_favs_list);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                try {
                    Intent intent = new Intent(new_favs.this, ProfileFilmix.class);
                    // An entry that fails to parse or has no "link" is ignored, and nothing opens.
                    intent.putExtra("u", new JSONObject(ITEMS[i]).getString("link"));
                    startActivity(intent);
                } catch (Exception ignored) {
                }
            }
        });
    }

    /**
     * Read again on every start, so entries removed in a profile are gone on return.
     */
    @Override
    public void onStart() {
        super.onStart();
        // Any value other than 1 or 2, including a missing extra, shows the favourites.
        switch (getIntent().getIntExtra("i", 0)) {
            case 1: ITEMS = Sql.Profile.NextList.json(); break;
            case 2: ITEMS = Sql.Profile.History.json(); break;
            default: ITEMS = Sql.Profile.Favourites.json(); break;
        }
        // json() gives null for an empty list.
        if (ITEMS == null) ITEMS = new String[0];
        // A new adapter on each start, so the rows always match the array just read.
        list.setAdapter(new Items());
        findViewById(R.id.new_favs_empty).setVisibility(ITEMS.length == 0 ? View.VISIBLE : View.GONE);
        MemoryCache.checkCache(this);
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    private class Items extends BaseAdapter {
        @Override
        public int getCount() { return ITEMS.length; }

        @Override
        public Object getItem(int i) { return ITEMS[i]; }

        @Override
        public long getItemId(int i) { return i; }

        @Override
        public View getView(int i, View view, ViewGroup parent) {
            // Rows are inflated once and then reused by the ListView.
            if (view == null) {
                view = getLayoutInflater().inflate(R.layout.item_new_favs, parent, false);
            }
            try {
                JSONObject item = new JSONObject(ITEMS[i]);
                ((TextView) view.findViewById(R.id.new_favs_name)).setText(item.getString("name"));
                ((TextView) view.findViewById(R.id.new_favs_desc)).setText(Html.fromHtml(item.optString("desc")));
                ImageView poster = view.findViewById(R.id.new_favs_poster);
                String uri = item.optString("poster");
                // startsWith("http") also accepts https addresses. A missing poster or any other
                // scheme gets the placeholder image.
                if (!Settings.DISABLE_IMAGES.get(new_favs.this) && uri.startsWith("http")) {
                    Picasso.with(new_favs.this).load(uri).placeholder(R.drawable.null_poster).into(poster);
                } else {
                    poster.setImageResource(R.drawable.null_poster);
                }
            } catch (Exception ignored) {
            }
            return view;
        }
    }
}
