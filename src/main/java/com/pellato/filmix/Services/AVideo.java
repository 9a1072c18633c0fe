/*
 * Lets the user play a film or a series episode from a video API for the id passed in extra "kp".
 * Search queries the API with KPID, the chosen translator IDENTIFIER and AVI_API_ADDON. Its
 * callback then either asks for a translator, fills the ListView with seasons or episodes, or
 * passes a manifest url to M3U8. M3U8 loads that playlist, offers its quality variants and hands
 * the chosen stream to VideoLauncher. The item click listener and back and up navigation move
 * between the season list and the episode list by changing SEASON_STATE, hasEpisodes and GET_FILE
 * and calling Search again. Most of this state is static, so onCreate resets it each time the
 * screen opens.
 */
package com.pellato.filmix.Services;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatTextView;
import android.util.Log;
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
import com.koushikdutta.ion.builder.Builders;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.talrolor.kino.hd.Extensions.VideoLauncher;
import ru.talrolor.kino.hd.Helpers.Settings;
import ru.talrolor.kino.hd.Helpers.Sql;
import ru.talrolor.kino.hd.R;

public class AVideo extends AppCompatActivity {

/*    https://apivideo.ru/videos.json? <- api url
        kpid=258687               <- kpid of kinopoisk video
        &season=1                 <- id of season
        &episode=1                <- id of episode
        &identifier=PEWPEW        <- identifier of translator
        */
    private static final String AVI_API ="https://apivideo.ru/videos.json?kpid=%s&identifier=%s%s";
    /**
     * Third argument of AVI_API. It is empty for the first query, "&season=N" after a season is
     * picked, and "&season=N&episode=M" for an episode.
     */
    private static String AVI_API_ADDON = "";
    /**
     * Id from extra "kp". It fills the first slot of AVI_API and, prefixed with "avi_", keys the
     * watched-episode records in Sql.Seasons.
     */
    private static String KPID = "";
    /**
     * Passed to VideoLauncher. It is "avi_" + KPID for the whole title and becomes
     * "avi_<KPID>s<season>e<episode>" once an episode is picked.
     */
    private static String FID;
    private static String FILM_NAME = "";
    /**
     * Translator identifier for the second slot of AVI_API. It stays empty until the user picks a
     * voice.
     */
    private static String IDENTIFIER = "";
    /**
     * Indeterminate progress dialog shared by Search and M3U8. Each shows it before its request
     * and dismisses it when the callback runs.
     */
    MaterialDialog dialog;
    /**
     * Becomes true once a translator has been chosen, so Search stops asking for one.
     */
    private static Boolean VOICE_STATE = false;
    /**
     * False while the list shows seasons and true while it shows the episodes of SELECTED_SEASON.
     * The click listener reads it to tell which list was tapped.
     */
    private static Boolean SEASON_STATE = false;
    /**
     * When true, the next Search response is read as one episode's manifest instead of a listing.
     */
    private static Boolean GET_FILE;
    private static Integer SELECTED_SEASON;
    ListView lst;
    /**
     * Labels and numbers are kept in parallel lists, SEASON with SEASON_IDS and EPISODES with
     * EPISODE_IDS, so a tapped list position indexes the number directly.
     */
    private static ArrayList<String> SEASON;
    private static ArrayList<String> EPISODES;
    private static ArrayList<Integer> SEASON_IDS;
    private static ArrayList<Integer> EPISODE_IDS;
    /**
     * True while a season is open. Back and up navigation then return to the season list, and M3U8
     * keeps the screen open after handing off playback instead of finishing.
     */
    private static boolean hasEpisodes;
    /**
     * Title given to the player: the film name, or "name (SxE)" for an episode.
     */
    private static String PLAYER_NAME;
    private static String SUBTITLE;
    /**
     * Counts returns from the player while a season is open. onActivityResult cycles it through 0,
     * 1, 2.
     */
    private int CACHE_ITEMS_COUNT = 0;

    /**
     * Downloads the master playlist at Url and builds parallel lists of quality labels and variant
     * stream urls, one pair per EXT-X-STREAM-INF resolution tag, then lets the user pick one in a
     * dialog. A playlist without that tag shows a not-found toast and leaves the screen, and so
     * does a failed request.
     */
    private void M3U8(String Url)
    {
        dialog.setContent(R.string.avideo_playlist_load);
        dialog.show();
        Ion.with(this)
                .load(Url)
                .noCache()
                .asString()
                .withResponse()
                .setCallback(new FutureCallback<Response<String>>() {
                    @Override
                    public void onCompleted(Exception e, final Response<String> result) {
                        // The shared progress dialog is closed first so it does not stay up over
                        // the quality dialog or an error toast.
                        if (dialog.isShowing()) {
                            dialog.dismiss();
                        }
                        if (e == null) {
                            String playlist = result.getResult();
                            if(playlist.contains("#EXT-X-STREAM-INF:RESOLUTION=")) {
                                final ArrayList<String> urls = new ArrayList<>();
                                final ArrayList<String> qualities = new ArrayList<>();
                                // Each pass consumes one variant. playlist is cut to start at the
                                // ".m3u8" of the url just read, so the next contains check finds
                                // the following tag, and the loop stops after the last one.
                                while (playlist.contains("#EXT-X-STREAM-INF:RESOLUTION=")){
                                    // Text after the tag: resolution up to the comma, then the stream url
                                    String variant = playlist.substring(playlist.indexOf("#EXT-X-STREAM-INF:RESOLUTION=")).substring(29);
                                    int comma = variant.indexOf(",");
                                    // afterResolution starts at the comma, so the stream url is
                                    // searched for only after the resolution.
                                    String afterResolution = variant.substring(comma);
                                    String resolution = variant.substring(0, comma);
                                    // The label is picked by width prefix: "640x360" gives 360p,
                                    // "854x480" 480p, "1280x720" 720p, "1920x1080" 1080p. Other
                                    // widths are labelled with the resolution itself.
                                    if(resolution.startsWith("64")){
                                        qualities.add("360p (Низкое)");
                                    }
                                    else if(resolution.startsWith("85")){
                                        qualities.add("480p (Среднее)");
                                    }
                                    else if(resolution.startsWith("128")){
                                        qualities.add("720p (Высокое)");
                                    }
                                    else if(resolution.startsWith("192")){
                                        qualities.add("1080p (Высокое)");
                                    }
                                    else {
                                        qualities.add(resolution);
                                    }
                                    String stream = afterResolution.substring(afterResolution.indexOf("http"));
                                    int streamEnd = stream.indexOf(".m3u8");
                                    playlist = stream.substring(streamEnd);
                                    // ".m3u8" is appended again because the cut at streamEnd
                                    // leaves it out of the url.
                                    urls.add(stream.substring(0, streamEnd) + ".m3u8");
                                }
                                new MaterialDialog.Builder(AVideo.this)
                                        .title(R.string.mw_choose_quality)
                                        .items(qualities)
                                        .itemsCallback(new MaterialDialog.ListCallback() {
                                            @Override
                                            public void onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
                                                // which indexes urls in the order the labels were
                                                // added.
                                                String url = urls.get(which);
                                            // With no season open, the screen serves only this
                                            // title, so it closes once playback is handed off.
                                            // Inside a season it stays open so another episode can
                                            // be picked.
                                            VideoLauncher.Launch(AVideo.this, url, PLAYER_NAME, null, FID);
                                            if(!hasEpisodes){
                                                finish();
                                            }
                                            }
                                        })
                                        .cancelListener(new DialogInterface.OnCancelListener() {
                                            @Override
                                            public void onCancel(DialogInterface dialogInterface) {
                                                // Cancelling the quality choice follows the same
                                                // rule as picking one.
                                                if(!hasEpisodes){
                                                    finish();
                                                }
                                            }
                                        })
                                        .show();
                            }
                            else {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(AVideo.this, R.string.mw_file_is_not_found, Toast.LENGTH_SHORT).show();
                                        // Calls the activity's own back handling directly,
                                        // skipping the override, so the screen closes even while a
                                        // season is open.
                                        AVideo.super.onBackPressed();
                                    }
                                });
                            }
                        } else {
                            Log.e("avideo_m3u8_err", e.getMessage() +"/");
                            Toast.makeText(AVideo.this, R.string.mw_file_is_not_found, Toast.LENGTH_SHORT).show();
                            finish();
                        }
                    }
                });
    }

    /**
     * Requests AVI_API filled with KPID, IDENTIFIER and AVI_API_ADDON and acts on the JSON
     * according to the current state. An "error" key or any failure closes the screen with a
     * toast, and GET_FILE sends the manifest to M3U8. Otherwise, once the translator question is
     * settled, a title without seasons plays at once, and a series fills the list with its
     * seasons, or with episodes once SEASON_STATE is set.
     */
    private void Search(){
        dialog.setContent(R.string.avideo_loading_data);
        dialog.show();
        Ion.with(this)
                .load(String.format(AVI_API,KPID, IDENTIFIER, AVI_API_ADDON))
                .noCache()
                .asString()
                .withResponse()
                .setCallback(new FutureCallback<Response<String>>() {
                    @Override
                    public void onCompleted(Exception e, final Response<String> result) {
                        if (dialog.isShowing()) {
                            dialog.dismiss();
                        }
                        if (e == null) {
                            try {
                                JSONObject json = new JSONObject(result.getResult());
                                if(json.has("error")){
                                    Log.e("avideo_search", "query_not_found");
                                    Toast.makeText(AVideo.this, R.string.mw_file_is_not_found, Toast.LENGTH_SHORT).show();
                                    finish();
                                }
                                else {
                                    // Only an episode click sets GET_FILE, and by then
                                    // AVI_API_ADDON already names the season and the episode.
                                    if(GET_FILE) {
                                        String m3u8 = json.getJSONObject("manifest").getString("m3u8");
                                        if (json.has("subtitle")) {
                                            // SUBTITLE is reset to empty when the response has
                                            // none, so an earlier episode's value is not kept.
                                            SUBTITLE = json.getString("subtitle");
                                        } else {
                                            SUBTITLE = "";
                                        }
                                        M3U8(m3u8);
                                        // Reset just after M3U8 starts its request, so the next
                                        // Search reads a listing again unless another episode is
                                        // clicked.
                                        GET_FILE=false;
                                    }
                                    else {
                                        // An empty translator array means there is no voice to
                                        // choose, so the listing is handled at once.
                                        if(json.getJSONArray("translator").length()==0) {
                                            // No seasons means a single film, and its manifest is
                                            // played straight away.
                                            if (json.getJSONObject("playlist").getJSONArray("seasons").length() == 0) {
                                                String m3u8 = json.getJSONObject("manifest").getString("m3u8");
                                                if (json.has("subtitle")) {
                                                    SUBTITLE = json.getString("subtitle");
                                                } else {
                                                    SUBTITLE = "";
                                                }
                                                M3U8(m3u8);
                                                GET_FILE = false;
                                            } else {
                                                // SEASON_STATE tells which level the response
                                                // describes. The first response lists seasons, and a
                                                // response to a season click, sent with "&season=N",
                                                // lists that season's episodes.
                                                if (!SEASON_STATE) {
                                                    JSONArray jsonArray = json.getJSONObject("playlist").getJSONArray("seasons");
                                                    SEASON = new ArrayList<>();
                                                    SEASON_IDS = new ArrayList<>();
                                                    for (int i = 0; i < jsonArray.length(); i++) {
                                                        // Each season's "name" is read as an int, so season
                                                        // 2 is shown as "2 - Сезон" and stored as 2.
                                                        Integer Season = jsonArray.getJSONObject(i).getInt("name");
                                                        SEASON.add(String.format("%d - Сезон", Season));
                                                        SEASON_IDS.add(Season);
                                                    }
                                                    setTitle(R.string.mw_choos_season);
                                                    ArrayAdapter<String> arrayAdapter =
                                                            new ArrayAdapter<>(
                                                                    AVideo.this,
                                                                    android.R.layout.simple_list_item_1,
                                                                    SEASON);
                                                    // A new adapter replaces the list contents rather
                                                    // than updating the old adapter.
                                                    lst.setAdapter(arrayAdapter);
                                                } else {
                                                    JSONArray jsonArray = json.getJSONObject("playlist").getJSONArray("episodes");
                                                    EPISODES = new ArrayList<>();
                                                    EPISODE_IDS = new ArrayList<>();
                                                    for (int i = 0; i < jsonArray.length(); i++) {
                                                        Integer Episode = jsonArray.getJSONObject(i).getInt("name");
                                                        String Name = String.format("%d - Серия", Episode);
                                                        // Episodes already recorded in Sql.Seasons under
                                                        // "avi_" + KPID, the season and the episode get the
                                                        // eye string prefix, the same mark the click
                                                        // listener adds.
                                                        if (Sql.Seasons.get("avi_" + KPID, Integer.toString(SELECTED_SEASON),
                                                                Integer.toString(Episode))) {
                                                            Name = getResources().getString(R.string.eye) + " " +
                                                                    Name;
                                                        }
                                                        EPISODES.add(Name);
                                                        EPISODE_IDS.add(Episode);
                                                    }
                                                    setTitle(R.string.mw_choose_episode);
                                                    ArrayAdapter<String> arrayAdapter =
                                                            new ArrayAdapter<>(
                                                                    AVideo.this,
                                                                    android.R.layout.simple_list_item_1,
                                                                    EPISODES);
                                                    lst.setAdapter(arrayAdapter);
                                                }
                                            }
                                        }
                                        else {
                                            // When translators exist, the listing is acted on only
                                            // after a voice has been chosen. The branches below
                                            // mirror the no-translator case above.
                                            if (VOICE_STATE){
                                                if (json.getJSONObject("playlist").getJSONArray("seasons").length() == 0) {
                                                    String m3u8 = json.getJSONObject("manifest").getString("m3u8");
                                                    if (json.has("subtitle")) {
                                                        SUBTITLE = json.getString("subtitle");
                                                    } else {
                                                        SUBTITLE = "";
                                                    }
                                                    M3U8(m3u8);
                                                    GET_FILE = false;
                                                } else {
                                                    if (!SEASON_STATE) {
                                                        JSONArray jsonArray = json.getJSONObject("playlist").getJSONArray("seasons");
                                                        SEASON = new ArrayList<>();
                                                        SEASON_IDS = new ArrayList<>();
                                                        for (int i = 0; i < jsonArray.length(); i++) {
                                                            Integer Season = jsonArray.getJSONObject(i).getInt("name");
                                                            SEASON.add(String.format("%d - Сезон", Season));
                                                            SEASON_IDS.add(Season);
                                                        }
                                                        setTitle(R.string.mw_choos_season);
                                                        ArrayAdapter<String> arrayAdapter =
                                                                new ArrayAdapter<>(
                                                                        AVideo.this,
                                                                        android.R.layout.simple_list_item_1,
                                                                        SEASON);
                                                        lst.setAdapter(arrayAdapter);
                                                    } else {
                                                        JSONArray jsonArray = json.getJSONObject("playlist").getJSONArray("episodes");
                                                        EPISODES = new ArrayList<>();
                                                        EPISODE_IDS = new ArrayList<>();
                                                        for (int i = 0; i < jsonArray.length(); i++) {
                                                            Integer Episode = jsonArray.getJSONObject(i).getInt("name");
                                                            String Name = String.format("%d - Серия", Episode);
                                                            if (Sql.Seasons.get("avi_" + KPID, Integer.toString(SELECTED_SEASON),
                                                                    Integer.toString(Episode))) {
                                                                Name = getResources().getString(R.string.eye) + " " +
                                                                        Name;
                                                            }
                                                            EPISODES.add(Name);
                                                            EPISODE_IDS.add(Episode);
                                                        }
                                                        setTitle(R.string.mw_choose_episode);
                                                        ArrayAdapter<String> arrayAdapter =
                                                                new ArrayAdapter<>(
                                                                        AVideo.this,
                                                                        android.R.layout.simple_list_item_1,
                                                                        EPISODES);
                                                        lst.setAdapter(arrayAdapter);
                                                    }
                                                }
                                            }
                                            else {
                                                //choos voice
                                                JSONArray jsonArray = json.getJSONArray("translator");
                                                // Voice names and identifiers are parallel lists, so
                                                // the picked index gives the matching identifier.
                                                final ArrayList<String> Voice = new ArrayList<>();
                                                final ArrayList<String> Identifiers = new ArrayList<>();
                                                for (int i = 0; i < jsonArray.length(); i++) {
                                                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                                                    Voice.add(jsonObject.getString("name"));
                                                    // The translator url is relative, so it is made
                                                    // absolute only to let Uri read its "identifier"
                                                    // query parameter. A url without that parameter adds
                                                    // null.
                                                    String URL = "https://apivideo.ru" + jsonObject.getString("url");
                                                    Uri uri = Uri.parse(URL);
                                                    String id = uri.getQueryParameter("identifier");
                                                    Identifiers.add(id);
                                                }
                                                new MaterialDialog.Builder(AVideo.this)
                                                        .title(R.string.mw_choose_voice)
                                                        .items(Voice)
                                                        .itemsCallback(new MaterialDialog.ListCallback() {
                                                            @Override
                                                            public void onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
                                                                // Setting VOICE_STATE before running Search again
                                                                // sends the next response down the listing path
                                                                // instead of asking for a voice again.
                                                                VOICE_STATE=true;
                                                                IDENTIFIER = Identifiers.get(which);
                                                                Search();
                                                            }
                                                        })
                                                        .show();
                                            }
                                        }
                                    }
                                }
                            } catch (Exception e2){
                                // Any JSON error, such as a missing key or a wrong type, ends up
                                // here and closes the screen.
                                Log.e("avideo_search", "try_err: " + e2.getMessage());
                                Toast.makeText(AVideo.this, R.string.mw_file_is_not_found, Toast.LENGTH_SHORT).show();
                                finish();
                            }

                        } else {
                            Log.e("avideo_search", "net_err: " + e.getMessage());
                            Toast.makeText(AVideo.this, R.string.mw_file_is_not_found, Toast.LENGTH_SHORT).show();
                            finish();
                        }
                    }
                });
    }

    /**
     * Passes the player's result to VideoLauncher with the current FID, then clears MemoryCache.
     * With a season open, the counter cycles 0→1→2→0 and ClearCache(this, false) runs only on the
     * step from 0, that is, on the 1st, 4th and 7th returns. With no season open, ClearCache(this,
     * true) runs on every return.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        VideoLauncher.activityResult(requestCode, resultCode, data, FID);
        if(hasEpisodes){
            if (CACHE_ITEMS_COUNT == 0) {
                MemoryCache.ClearCache(this, false);
                CACHE_ITEMS_COUNT++;
            }
            else if (CACHE_ITEMS_COUNT == 2){
                CACHE_ITEMS_COUNT = 0;
            }
            else {
                CACHE_ITEMS_COUNT++;
            }
        }
        else {
            MemoryCache.ClearCache(this, true);
        }
    }

    /**
     * Inside a season, back returns to the season list instead of leaving. The adapter is rebuilt
     * from SEASON, and the flags are reset so the next tap is read as a season pick.
     */
    @Override
    public void onBackPressed() {
        if (!hasEpisodes) {
            super.onBackPressed();
        } else {
            setTitle(getString(R.string.mw_choos_season));
            ArrayAdapter<String> arrayAdapter =
                    new ArrayAdapter<>(
                            AVideo.this,
                            android.R.layout.simple_list_item_1,
                            SEASON);
            lst.setAdapter(arrayAdapter);
            SEASON_STATE = false;
            GET_FILE = false;
            hasEpisodes = false;
        }
    }

    /**
     * Reads the title id and name from extras "kp" and "t" and resets the static browsing state
     * left by any earlier visit. It then builds the progress dialog and the list listener and
     * starts the first Search.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate and setContentView so the inflated views use it.
        // A theme name containing neither word keeps the default theme.
        if (Settings.Theme.GetTheme(this).contains("White")) {

            setTheme(R.style.AppTheme);
        } else if (Settings.Theme.GetTheme(this).contains("Dark")) {
            setTheme(R.style.AppDarkTheme_actionBar);
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_avideo);
        // The starting intent must carry extras, since a null bundle throws here.
        KPID = getIntent().getExtras().getString("kp");
        FILM_NAME = getIntent().getExtras().getString("t");
        // These fields are static and outlive the activity, so each must be reset here. Otherwise
        // a second title would reuse the previous identifier, season or flags.
        IDENTIFIER = "";
        AVI_API_ADDON = "";
        VOICE_STATE = false;
        SEASON_STATE = false;
        GET_FILE = false;
        FID = "avi_" + KPID;
        PLAYER_NAME = FILM_NAME;
        hasEpisodes = false;
        CACHE_ITEMS_COUNT = 0;
        dialog = new MaterialDialog.Builder(this)
                .progress(true, 0)
                .progressIndeterminateStyle(true)
                .build();
        setTitle(getString(R.string.video_from_avideo));
        getSupportActionBar().setSubtitle(FILM_NAME);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        lst = findViewById(R.id.avideo_list_view);
        // Set an item click listener for ListView
        lst.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {

                // What a tap means depends on SEASON_STATE. On the season list it opens that
                // season, and on the episode list it plays that episode.
                if(!SEASON_STATE){
                    Integer season = SEASON_IDS.get(position);
                    SELECTED_SEASON = season;
                    // Example: tapping the row for season 3 sets AVI_API_ADDON to "&season=3", and
                    // the next Search lists that season's episodes.
                    AVI_API_ADDON = "&season=" + season;
                    SEASON_STATE = true;
                    hasEpisodes = true;
                    GET_FILE = false;
                    Search();
                }
                else {
                    Integer episode = EPISODE_IDS.get(position);
                    // Example: season 3, episode 5 give AVI_API_ADDON "&season=3&episode=5",
                    // PLAYER_NAME "<film> (3x5)" and FID "avi_<KPID>s3e5".
                    AVI_API_ADDON = "&season=" + SELECTED_SEASON + "&episode=" + episode;
                    GET_FILE=true;
                    PLAYER_NAME = String.format("%s (%dx%d)", FILM_NAME, SELECTED_SEASON, episode);
                    FID = "avi_" + KPID + "s" + SELECTED_SEASON + "e" + episode;
                    // The episode is stored as watched only when no record exists yet, so set is
                    // called once per episode.
                    if(!Sql.Seasons.get("avi_" + KPID, Integer.toString(SELECTED_SEASON),
                            Integer.toString(episode)))
                    {
                        Sql.Seasons.set("avi_" + KPID, Integer.toString(SELECTED_SEASON),
                                Integer.toString(episode));
                    }
                    // Relies on the row being an AppCompatTextView. The eye mark is added only if
                    // the text does not already start with it.
                    AppCompatTextView textView = (AppCompatTextView) view;
                    if(!textView.getText().toString().startsWith(getString(R.string.eye)))
                    {
                        textView.setText(String.format("%s %s", getString(R.string.eye), textView.getText()));
                    }
                    Search();
                }
            }
        });
        // The first query has no identifier and no season, so its response decides between a voice
        // dialog, a season list and direct playback.
        Search();
    }
    /**
     * The action bar up arrow behaves like onBackPressed and always reports the event as handled.
     */
    @Override
    public boolean onSupportNavigateUp() {
        if (!hasEpisodes) {
            super.onBackPressed();
        } else {
            setTitle(getString(R.string.mw_choos_season));
            ArrayAdapter<String> arrayAdapter =
                    new ArrayAdapter<>(
                            AVideo.this,
                            android.R.layout.simple_list_item_1,
                            SEASON);
            lst.setAdapter(arrayAdapter);
            SEASON_STATE = false;
            GET_FILE = false;
            hasEpisodes = false;
        }
        return true;
    }

    /**
     * Runs MemoryCache.checkCache each time the screen becomes visible, including on return from
     * the player.
     */
    @Override
    public void onStart() {
        super.onStart();
        MemoryCache.checkCache(this);
    }
}
