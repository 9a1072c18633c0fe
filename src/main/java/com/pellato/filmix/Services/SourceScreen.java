/*
 * Drives every source screen through one flow. onCreate applies the theme, sets up the list and
 * starts a single lookup at Uri(). Found reads the answer and either lists the seasons, or shows
 * one film row and opens the quality dialog at once. A tap's meaning depends on shared state: a
 * null SEASONS means a film, hasEpisodes false means the seasons list is showing, and true means
 * episodes. Qualities makes links playable with Link and hands the chosen one to VideoLauncher
 * under FILM_ID, which onActivityResult later uses to save the position.
 */
package com.pellato.filmix.Services;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.fedorvlasov.lazylist.MemoryCache;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

import ru.talrolor.kino.hd.Extensions.VideoLauncher;
import ru.talrolor.kino.hd.Helpers.Settings;
import ru.talrolor.kino.hd.Helpers.Sql;
import ru.talrolor.kino.hd.R;

/**
 * Steps the source screens share: one lookup on the source's site, then for a film its qualities,
 * for a serial its seasons and episodes (watched marks in Sql.Seasons under Prefix() + site id),
 * and the chosen file handed to VideoLauncher. The site answers
 * {"id", "files": [{"quality", "url"}]} for a film, {"id", "seasons": [{"season", "episodes":
 * [{"episode", "files"}]}]} for a serial and {} when it knows no such title.
 */
public abstract class SourceScreen extends AppCompatActivity {
    private ListView lst;
    private MaterialDialog LOADING;
    private String FILM_NAME;
    /**
     * FILM_ID is the key the player position is saved under. For a film it is KEY; for an episode
     * it is KEY plus s, season, e and episode, so season 2 episode 5 gives fx_123s2e5.
     */
    private String FILM_ID;
    /**
     * KEY is Prefix() plus the site's id, such as hdgo_77, and names the title in Sql.Seasons.
     */
    private String KEY;
    /**
     * FILES is set only for a film and SEASONS only for a serial. EPISODES holds the episodes of
     * the season opened last.
     */
    private JSONArray FILES;
    private JSONArray SEASONS;
    private JSONArray EPISODES;
    private int SELECTED_SEASON;
    /**
     * This is the same list object the episodes adapter shows, so editing an entry and notifying
     * the adapter updates the visible row.
     */
    private ArrayList<String> EPISODE_TITLES = new ArrayList<>();
    /**
     * Tells whether the list shows episodes. ShowSeasons clears it and ShowEpisodes sets it; the
     * click handler and back both read it.
     */
    private boolean hasEpisodes;
    /**
     * For a serial, counts returns from the player modulo 3; the cache is cleared whenever the
     * count is 0.
     */
    private int CACHE_ITEMS_COUNT = 0;

    /** The screen's layout: a list with id source_list_view and the screen's ad view. */
    protected abstract int Layout();

    /** The screen's title, e.g. "Видео с HDGO". */
    protected abstract int Title();

    /** The title being looked up, shown as the subtitle. */
    protected abstract String Name();

    /** The lookup address on the source's site, built from the intent's extras. */
    protected abstract String Uri();

    /** Key prefix for watched marks and saved positions. */
    protected abstract String Prefix();

    /** A file link as the site gives it, made playable. */
    protected String Link(String url) throws Exception {
        // A subclass overrides this when the site hides its links. An exception thrown here aborts
        // the quality dialog; during the first lookup, that ends in NotFound.
        return url;
    }

    protected static String Q(String value) {
        // A null value becomes an empty string, so a missing extra gives an empty parameter
        // instead of the text null.
        return android.net.Uri.encode(value == null ? "" : value);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme has to be set before super.onCreate to take effect. A theme name containing
        // neither word keeps the theme the activity already has.
        if (Settings.Theme.GetTheme(this).contains("White")) {
            setTheme(R.style.AppTheme);
        } else if (Settings.Theme.GetTheme(this).contains("Dark")) {
            setTheme(R.style.AppDarkTheme_actionBar);
        }
        super.onCreate(savedInstanceState);
        setContentView(Layout());
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(Title());
        // Name() is read once and kept, so later dialogs and episode titles use the same value.
        FILM_NAME = Name();
        getSupportActionBar().setSubtitle(FILM_NAME);
        lst = findViewById(R.id.source_list_view);
        lst.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A film has one row, so any tap reopens its qualities. On the seasons list, the
                // tapped season's episodes load. On the episodes list, the episode is marked and
                // its qualities open. A malformed entry throws and the tap does nothing.
                try {
                    if (SEASONS == null) {
                        Qualities(FILES, FILM_NAME);
                    } else if (!hasEpisodes) {
                        JSONObject season = SEASONS.getJSONObject(position);
                        SELECTED_SEASON = season.getInt("season");
                        EPISODES = season.getJSONArray("episodes");
                        ShowEpisodes();
                    } else {
                        int episode = EPISODES.getJSONObject(position).getInt("episode");
                        String s = Integer.toString(SELECTED_SEASON), e = Integer.toString(episode);
                        // The first play marks the episode in Sql.Seasons and puts the eye sign
                        // before its row at once. An episode already marked is left unchanged.
                        if (!Sql.Seasons.get(KEY, s, e)) {
                            Sql.Seasons.set(KEY, s, e);
                            EPISODE_TITLES.set(position, getString(R.string.eye) + " " + EPISODE_TITLES.get(position));
                            ((ArrayAdapter) lst.getAdapter()).notifyDataSetChanged();
                        }
                        // FILM_ID is changed before Qualities runs so the position is saved under
                        // this episode.
                        FILM_ID = KEY + "s" + s + "e" + e;
                        Qualities(EPISODES.getJSONObject(position).getJSONArray("files"),
                                FILM_NAME + " (" + s + "x" + e + ")");
                    }
                } catch (Exception ignored) {
                }
            }
        });
        // The loading dialog cannot be cancelled, so the screen waits until the callback dismisses
        // it.
        LOADING = new MaterialDialog.Builder(this)
                .content(R.string.source_search)
                .cancelable(false)
                .progress(true, 0)
                .progressIndeterminateStyle(true)
                .show();
        Ion.with(this)
                .load(Uri())
                .noCache()
                .asString()
                .withResponse()
                .setCallback(new FutureCallback<Response<String>>() {
                    @Override
                    public void onCompleted(Exception e, Response<String> result) {
                        LOADING.dismiss();
                        try {
                            // A request error, or any status other than 200, goes to NotFound,
                            // which closes the screen.
                            if (e != null || result.getHeaders().code() != 200) throw new Exception("not found");
                            Found(new JSONObject(result.getResult()));
                        } catch (Exception ex) {
                            NotFound();
                        }
                    }
                });
    }

    private void Found(JSONObject json) throws Exception {
        // getString throws when id is missing, so an answer of {} ends in NotFound through the
        // caller's catch.
        KEY = Prefix() + json.getString("id");
        FILM_ID = KEY;
        // Seasons win when both seasons and files are present. An empty seasons array falls
        // through to files, and a missing files key throws into NotFound.
        if (json.has("seasons") && json.getJSONArray("seasons").length() > 0) {
            SEASONS = json.getJSONArray("seasons");
            ShowSeasons();
        } else if (json.getJSONArray("files").length() > 0) {
            FILES = json.getJSONArray("files");
            ArrayList<String> row = new ArrayList<>();
            row.add(FILM_NAME);
            // The single row with the film's name lets the user reopen the quality dialog after
            // closing it.
            lst.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, row));
            Qualities(FILES, FILM_NAME);
        } else {
            NotFound();
        }
    }

    private void NotFound() {
        Toast.makeText(this, R.string.source_not_found, Toast.LENGTH_SHORT).show();
        finish();
    }

    private void ShowSeasons() throws Exception {
        // The list is rebuilt from the stored SEASONS, so going back from episodes needs no new
        // request.
        ArrayList<String> seasons = new ArrayList<>();
        for (int i = 0; i < SEASONS.length(); i++)
            seasons.add(getString(R.string.source_season, SEASONS.getJSONObject(i).getInt("season")));
        lst.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, seasons));
        setTitle(R.string.mw_choos_season);
        hasEpisodes = false;
    }

    private void ShowEpisodes() throws Exception {
        EPISODE_TITLES = new ArrayList<>();
        for (int i = 0; i < EPISODES.length(); i++) {
            int episode = EPISODES.getJSONObject(i).getInt("episode");
            String name = getString(R.string.source_episode, episode);
            // Each row is checked against Sql.Seasons, so episodes already played carry the eye
            // sign.
            if (Sql.Seasons.get(KEY, Integer.toString(SELECTED_SEASON), Integer.toString(episode)))
                name = getString(R.string.eye) + " " + name;
            EPISODE_TITLES.add(name);
        }
        lst.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, EPISODE_TITLES));
        setTitle(R.string.mw_choose_episode);
        hasEpisodes = true;
    }

    /** Offers the found qualities; the chosen file goes to the player. */
    private void Qualities(JSONArray files, final String title) throws Exception {
        ArrayList<String> qualities = new ArrayList<>();
        final ArrayList<String> urls = new ArrayList<>();
        // Qualities and urls are filled in the same order, so the index which picks the matching
        // url. Every link is made playable before the dialog opens, and one failing Link stops the
        // dialog from appearing.
        for (int i = 0; i < files.length(); i++) {
            qualities.add(files.getJSONObject(i).getString("quality"));
            urls.add(Link(files.getJSONObject(i).getString("url")));
        }
        // FILM_ID is copied now, so the launch uses the id of this film or episode even if the
        // field changes before the user chooses.
        final String id = FILM_ID;
        new MaterialDialog.Builder(this)
                .title(R.string.mw_choose_quality)
                .items(qualities)
                .itemsCallback(new MaterialDialog.ListCallback() {
                    @Override
                    public void onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
                        VideoLauncher.Launch(SourceScreen.this, urls.get(which), title, null, id);
                    }
                })
                .show();
    }

    /**
     * The player's position is saved; a film's screen then closes, a serial's clears the cache on
     * returns 1, 4, 7 and so on, like the other source screens.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The position is saved under FILM_ID, the id of the film or episode whose qualities were
        // offered last.
        VideoLauncher.activityResult(requestCode, resultCode, data, FILM_ID);
        if (SEASONS != null) {
            if (CACHE_ITEMS_COUNT == 0)
                MemoryCache.ClearCache(this, false);
            CACHE_ITEMS_COUNT = (CACHE_ITEMS_COUNT + 1) % 3;
        } else {
            MemoryCache.ClearCache(this, true);
        }
    }

    @Override
    public void onBackPressed() {
        // On the episodes list, back returns to the seasons instead of leaving; on the seasons
        // list or a film, it leaves the screen.
        if (!hasEpisodes) {
            super.onBackPressed();
        } else {
            try {
                ShowSeasons();
            } catch (Exception ignored) {
            }
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        // The toolbar up arrow behaves exactly like back, including the return from episodes to
        // seasons.
        onBackPressed();
        return true;
    }

    @Override
    public void onStart() {
        super.onStart();
        // The cache is checked each time the screen becomes visible, which includes every return
        // from the player.
        MemoryCache.checkCache(this);
    }
}
