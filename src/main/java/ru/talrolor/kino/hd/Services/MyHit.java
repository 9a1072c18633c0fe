/*
 * Resolves a title passed in the "q" extra to a playable stream on a video site, one request per
 * step. Each step sets URI and calls Get, which fetches it asynchronously and hands the body to
 * Parse on the UI thread. Parse picks its branch from static flags: search results, title page,
 * stream manifest or season playlist JSON. Films go from the title page straight to the manifest,
 * while serials show seasons and then episodes first. The manifest's quality list leads to
 * VideoLauncher. The flags and lists are static, so they outlive the activity and onCreate resets
 * them.
 */
package ru.talrolor.kino.hd.Services;

import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;

import java.io.IOException;
import java.util.ArrayList;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.talrolor.kino.hd.Extensions.VideoLauncher;
import ru.talrolor.kino.hd.Helpers.Settings;
import ru.talrolor.kino.hd.R;

public class MyHit extends AppCompatActivity {

    RelativeLayout loadingView;
    private OkHttpClient client = new OkHttpClient();
    /**
     * The title as passed in, kept so that each episode label is built from it afresh.
     */
    private static String O_VIDEO_FILE_NAME;
    private static String VIDEO_FILE_NAME;
    /**
     * Address of the next request; Get reads it at the moment it is called.
     */
    private static String URI = "https://my-hit.org/search/?q=Интерны";
    /**
     * Manifest address with "manifest.f4m" removed; quality paths read from the manifest are
     * appended to it.
     */
    private static String CHUNK_URI;
    /**
     * Parse tests isSearch, isPage, isFile and isSeason in that order and acts on the first one
     * that is set.
     */
    private static boolean isSearch = true;
    private static boolean isPage = false;
    private static boolean isSerial = false;
    private static boolean isFilm = false;
    private static boolean isFile = false;
    /**
     * True while the episode list is shown or an episode is playing; back and up then return to
     * the season list instead of leaving.
     */
    private static boolean hasEpisodes = false;
    private static boolean isSeason = false;
    private static boolean isEpisode = false;
    private static ArrayList<String> SEASONS = new ArrayList<>();
    private static ArrayList<String> EPISODES = new ArrayList<>();
    private static ArrayList<String> EPISODES_FILES = new ArrayList<>();
    /**
     * 1-based season number used in episode titles.
     */
    private static int SELECTED_SEASON = 0;
    /**
     * Raw season playlist, kept so a season click can read that season's episodes by position.
     */
    private static JSONArray SEASONS_ARRAY;
    private static ListView lst;
    /**
     * Non-cancelable progress dialog shown while an episode's manifest is fetched; null until the
     * first episode is chosen.
     */
    MaterialDialog FILE_LOADING_PRG;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme has to be set before super.onCreate and setContentView so that the layout is
        // inflated with it.
        if (Settings.Theme.GetTheme(MyHit.this).contains("White")) {
            setTheme(R.style.AppTheme);
        } else if (Settings.Theme.GetTheme(MyHit.this).contains("Dark")) {
            setTheme(R.style.AppDarkTheme_actionBar);
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_hit);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        AdView mAdView = this.findViewById(R.id.myhit_ads);
        MobileAds.initialize(this.getApplicationContext(), "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);

        loadingView = this.findViewById(R.id.myhit_loading);

        // These flags are static and may still hold the previous visit's state, so the walk always
        // restarts at the search step.
        isSearch = true;
        isPage = false;
        isEpisode = false;
        isSeason = false;
        isFile = false;
        isFilm = false;
        isSerial = false;
        hasEpisodes = false;

        // The extras must contain "q"; getExtras returns null when there are none, and the next
        // line then throws.
        Bundle data = getIntent().getExtras();
        VIDEO_FILE_NAME = data.getString("q");
        getSupportActionBar().setTitle(VIDEO_FILE_NAME);
        O_VIDEO_FILE_NAME = VIDEO_FILE_NAME;
        // Uri.encode percent-encodes the title, for example spaces and Cyrillic letters, for the
        // query string.
        URI = "https://my-hit.org/search/?q=" + Uri.encode(VIDEO_FILE_NAME);


        // The response is parsed on the UI thread after onCreate returns, so lst is assigned by
        // the time Parse uses it.
        Get();

        lst = this.findViewById(R.id.myhit_list_view);
        lst.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // i is the 0-based row. Picking a season fills EPISODES and EPISODES_FILES side by
                // side from that season's "playlist" entries, so episode row i maps to file i. A
                // JSON error is only logged, and the season list stays on screen.
                if (isSeason) {
                    try {
                        SELECTED_SEASON = i + 1;
                        JSONObject pl = SEASONS_ARRAY.getJSONObject(i);
                        JSONArray episodes = pl.getJSONArray("playlist");
                        EPISODES = new ArrayList<>();
                        EPISODES_FILES = new ArrayList<>();
                        for (int ii = 0; ii < episodes.length(); ii++) {
                            JSONObject epi = episodes.getJSONObject(ii);
                            String name = epi.getString("comment");
                            String file = epi.getString("file");
                            EPISODES.add(name);
                            EPISODES_FILES.add(file);
                        }
                        ArrayAdapter<String> adpt = new ArrayAdapter<String>(MyHit.this, android.R.layout.simple_list_item_1, EPISODES);
                        lst.setAdapter(adpt);
                        isSeason = false;
                        isEpisode = true;
                        getSupportActionBar().setTitle(R.string.mw_choose_episode);
                        hasEpisodes = true;
                    } catch (Exception ex) {
                        Log.e("err", ex.getMessage());
                    }
                } else if (isEpisode) {
                    // Row index 4 while season 2 is open gives the title "Name (2x5)". The
                    // episode's manifest is fetched next and handled by the file branch of Parse.
                    String epi_uri = EPISODES_FILES.get(i);
                    URI = epi_uri;
                    isFile = true;
                    VIDEO_FILE_NAME = O_VIDEO_FILE_NAME + " (" + SELECTED_SEASON + "x" + (i + 1) + ")";
                    CHUNK_URI = epi_uri.replace("manifest.f4m", "");
                    hasEpisodes = true;
                    Get();
                    FILE_LOADING_PRG = new MaterialDialog.Builder(MyHit.this)
                            .progress(true, 0)
                            .progressIndeterminateStyle(true)
                            .content(R.string.u_getting_url_for_file)
                            .cancelable(false)
                            .show();

                }
            }
        });

    }

    @Override
    public boolean onSupportNavigateUp() {
        // From the episode list, or after an episode, this shows the cached season list again
        // without a new request; otherwise the activity closes. Returning true marks the event as
        // handled.
        if (!hasEpisodes) {
            super.onBackPressed();
        } else {
            getSupportActionBar().setTitle(getString(R.string.mw_choos_season));
            ArrayAdapter<String> adpt = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, SEASONS);
            lst.setAdapter(adpt);
            isSeason = true;
            isSerial = true;
            isEpisode = false;
            hasEpisodes = false;
            isPage = false;
            isSearch = false;
            isFile = false;

        }
        return true;
    }

    @Override
    public void onBackPressed() {
        // The system back key returns to the season list the same way onSupportNavigateUp does.
        if (!hasEpisodes) {
            super.onBackPressed();
        } else {
            getSupportActionBar().setTitle(getString(R.string.mw_choos_season));
            ArrayAdapter<String> adpt = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, SEASONS);
            lst.setAdapter(adpt);
            isSeason = true;
            isSerial = true;
            isEpisode = false;
            hasEpisodes = false;
            isPage = false;
            isSearch = false;
            isFile = false;
        }
    }

    /**
     * Runs on the UI thread. Get only queues its request, and the result is posted to this same
     * thread, so flags set after a Get call here still take effect before that response is parsed.
     */
    private void Parse(String response) {
        if (isSearch) {
            // Only the first search result is followed. 39 is the length of the marker, so x
            // starts at the link's relative path, which ends at the next quote. Without the marker
            // there is no result, and the screen closes.
            if (response.contains("<div style=\"margin-top: 8px;\"><a href=\"")) {
                try {
                    String x = response.substring(response.indexOf("<div style=\"margin-top: 8px;\"><a href=\"") + 39);
                    x = x.substring(0, x.indexOf("\""));
                    URI = "https://my-hit.org" + x;
                    Get();
                    isSearch = false;
                    isPage = true;
                } catch (Exception ex) {

                }
            } else {
                Toast.makeText(this, R.string.mw_file_is_not_found, Toast.LENGTH_SHORT).show();
                super.onBackPressed();
            }

        } else if (isPage) {
            // A film page has its manifest address in single quotes after file:' (6 characters). A
            // serial page has a relative playlist path after pl':' (5 characters), and the season
            // branch reads that playlist's JSON.
            if (response.contains("file:'")) {
                isFilm = true;
                try {
                    String l = response.substring(response.indexOf("file:'") + 6);
                    l = l.substring(0, l.indexOf("'"));
                    CHUNK_URI = l.replace("manifest.f4m", "");
                    URI = l;
                    Get();
                    isPage = false;
                    isFile = true;
                } catch (Exception ex) {

                }
            } else if (response.contains("pl':'")) {
                isSerial = true;
                String l = response.substring(response.indexOf("pl':'") + 5);
                l = l.substring(0, l.indexOf("'"));
                URI = "https://my-hit.org" + l;
                Get();
                isPage = false;
                isSeason = true;
            } else {
                Toast.makeText(this, R.string.mw_file_is_not_found, Toast.LENGTH_SHORT).show();
                super.onBackPressed();
            }
            // The dialog is only created when an episode is chosen; when it is null the catch
            // absorbs the failed call.
            try {
                FILE_LOADING_PRG.dismiss();
            } catch (Exception ex) {

            }
        } else if (isFile) {
            try {
                ArrayList<String> quals = new ArrayList<>();
                final ArrayList<String> qualities_uri = new ArrayList<>();
                // Each pass takes a height value and the url value after it, then cuts response to
                // the text after that url, so the loop ends when no height is left.
                while (response.contains("height=\"")) {
                    String height = response.substring(response.indexOf("height=\"") + 8);
                    String rest = height.substring(height.indexOf("\""));
                    height = height.substring(0, height.indexOf("\""));
                    String furl = rest.substring(rest.indexOf("url=\"") + 5);
                    String uri = furl.substring(0, furl.indexOf("\""));
                    furl = furl.substring(furl.indexOf("\""));
                    // For example, a url of media_1.abst/ becomes chunklist_1.m3u8 and is appended
                    // to CHUNK_URI.
                    uri = uri.replace("media", "chunklist");
                    uri = uri.replace(".abst/", ".m3u8");
                    qualities_uri.add(CHUNK_URI + uri);
                    response = furl;
                    String quality = "";
                    // The label comes from the height's first digit: 2, 3 and 4 give 240p, 360p
                    // and 480p, and any other height, such as 1080 or 576, is labelled 720p.
                    if (height.startsWith("2")) {
                        quality = "240p (Низкий)";
                    } else if (height.startsWith("3")) {
                        quality = "360p (Среднее)";
                    } else if (height.startsWith("4")) {
                        quality = "480p (Среднее)";
                    } else {
                        quality = "720p (Высокое)";
                    }
                    if (FILE_LOADING_PRG != null) FILE_LOADING_PRG.dismiss();
                    quals.add(quality);
                    loadingView.setVisibility(View.GONE);
                }

                // Position i in the list maps to entry i of qualities_uri, because both lists grow
                // together. A film closes the activity after launch, while for a serial it stays
                // open so another episode can be picked.
                new MaterialDialog.Builder(this)
                        .items(quals)
                        .title(R.string.mw_choose_quality)
                        .itemsCallback(new MaterialDialog.ListCallback() {
                            @Override
                            public void onSelection(MaterialDialog dialog, View itemView, int position, CharSequence text) {
                                VideoLauncher.Launch(MyHit.this, qualities_uri.get(position), VIDEO_FILE_NAME, null, "0");
                                if (!hasEpisodes) {
                                    MyHit.super.finish();
                                }
                            }
                        })
                        .show();
            } catch (Exception e) {
                Log.e("ERR", e.getMessage());
            }
        } else if (isSeason) {
            try {
                // The JSON has a "playlist" array whose entries each carry a "pltitle" and their
                // own "playlist" of episodes, which a season click reads later.
                JSONObject jsonObject = new JSONObject(response);
                SEASONS_ARRAY = jsonObject.getJSONArray("playlist");
                SEASONS = new ArrayList<>();
                for (int i = 0; i < SEASONS_ARRAY.length(); i++) {
                    JSONObject season = SEASONS_ARRAY.getJSONObject(i);
                    String season_name = season.getString("pltitle");
                    SEASONS.add(season_name);
                }
                ArrayAdapter<String> adpt = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, SEASONS);
                lst.setAdapter(adpt);
                getSupportActionBar().setTitle(R.string.mw_choos_season);
                loadingView.setVisibility(View.GONE);
            } catch (Exception ex) {
                Log.e("JSON", ex.getMessage());
            }
        }
    }

    /**
     * Any transport failure, non-2xx status, unreadable body or exception out of Parse shows "not
     * found" and leaves the screen. The body is read on the callback thread, parsed on the UI thread.
     */
    public void Get() {
        // URI is read here, so each caller must set it before calling Get.
        Request request = new Request.Builder()
                .url(URI)
                .build();

        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                MyHit.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(MyHit.this, R.string.mw_file_is_not_found, Toast.LENGTH_SHORT).show();
                        MyHit.super.onBackPressed();
                    }
                });
            }

            @Override
            public void onResponse(Call call, final Response response) {
                if (response.isSuccessful()) {
                    final String body;
                    try {
                        body = response.body().string();
                    } catch (IOException e) {
                        // A body that cannot be read is handled in the same way as a transport
                        // failure.
                        onFailure(call, e);
                        return;
                    }
                    MyHit.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                Parse(body);
                            } catch (Exception ex) {
                                Toast.makeText(MyHit.this, R.string.mw_file_is_not_found, Toast.LENGTH_SHORT).show();
                                MyHit.super.onBackPressed();
                            }
                        }
                    });
                } else {
                    response.close();
                    MyHit.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(MyHit.this, R.string.mw_file_is_not_found, Toast.LENGTH_SHORT).show();
                            MyHit.super.onBackPressed();
                        }
                    });
                }
            }
        });
    }
}
