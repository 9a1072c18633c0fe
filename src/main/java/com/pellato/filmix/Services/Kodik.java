/*
 * Resolves a playable video stream for a title by scraping a chain of HTML player pages, then
 * starts the chosen stream through VideoLauncher. onCreate either loads a page address passed in
 * the intent or asks DOMAIN's api.js for the player iframe, and DOWNLOAD_KODIK fetches each page
 * in turn, handing it to GetIframe, which follows one more iframe, or to Parse. Parse either walks
 * a serial through translation, season and episode lists shown in the ListView, or pulls domain,
 * hash and id out of a film page. Both paths end in GetFile, whose JSON reply ProcessFile turns
 * into a quality choice. Progress is driven by the stage flags and KODIKS_URI, which callbacks
 * read and change on the UI thread; each flag change made right after an enqueue is seen by that
 * request's handler, because the handler is posted to the same thread.
 */
package com.pellato.filmix.Services;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.StrictMode;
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

import java.io.IOException;
import java.util.ArrayList;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

import ru.talrolor.kino.hd.Extensions.VideoLauncher;
import ru.talrolor.kino.hd.Helpers.AnyHelper;
import ru.talrolor.kino.hd.Helpers.Settings;
import ru.talrolor.kino.hd.Helpers.Sql;
import ru.talrolor.kino.hd.R;

/**
 * The lists and stage flags are static, so they outlive a single instance and are shared by every
 * instance in the process. onCreate resets the flags and Parse replaces the season lists, but
 * EPISODE_TITLES and EPISODE_IDS keep their last contents until a season is tapped.
 */
public class Kodik extends AppCompatActivity {
    final static String SEARCH_URI = "https://4h0y.yohoho.cc/";
    ListView lst;
    private OkHttpClient client = new OkHttpClient();
    /**
     * Base address read from settings in onCreate; both the api.js lookup and GetFile's /get-video
     * POST are built on it.
     */
    protected static String DOMAIN;
    /**
     * KODIKS_URI holds the page being fetched and is overwritten at each hop: the iframe from
     * api.js, a nested iframe, then a chosen translation. Parse checks it for "/serial/" to pick
     * the serial path, so it must already name the page whose HTML is being parsed. QUERY is the
     * title passed in the "t" extra.
     */
    private static String KODIKS_URI,QUERY;
    /**
     * One shared spinner; each network step sets its text and shows it, and each response
     * dismisses it.
     */
    MaterialDialog LOADING;
    private String KPID;
    private static String PROTOCOL = "https:";
    /**
     * True while the episode list is on screen; back and up then return to the seasons instead of
     * closing, and closing the quality dialog does not finish the activity.
     */
    private boolean hasEpisodes;
    // Movie title
    // In case of serial: Movie title + Season & episode info
    private String FILM_NAME;
    /**
     * Key passed to VideoLauncher: "k_" plus the film id, or for an episode "k_" plus FID, then
     * "s" with the zero-based season and "e" with the zero-based episode.
     */
    private String FILM_ID;
    /**
     * Title without any season and episode suffix, so each episode name is built from it rather
     * than from the last suffixed FILM_NAME.
     */
    private String READONLY_FILM_NAME;
    /**
     * Numeric id taken from the serial address or the film page, used to build FILM_ID and the
     * watched-episode keys.
     */
    private String FID;
    /**
     * EPISODE_TITLES and EPISODE_IDS are parallel by index for the season last opened; SEASONS,
     * SEASON_IDS and EPISODES are parallel by season index, with EPISODES holding the raw HTML of
     * each season's episode options.
     */
    private static ArrayList<String> EPISODE_TITLES = new ArrayList<>();
    private static ArrayList<String> EPISODE_IDS = new ArrayList<>();
    private static ArrayList<String> EPISODES   = new ArrayList<>();
    private static ArrayList<String> SEASONS    = new ArrayList<>();
    private static ArrayList<String> SEASON_IDS = new ArrayList<>();
    /**
     * STAGE_TRNS and STAGE_SEASON order the serial path: the translation choice comes first, then
     * the season list. STAGE_FRAME, once set, sends the next page straight to Parse instead of
     * looking for another iframe.
     */
    private static boolean STAGE_TRNS   = true;
    private static boolean STAGE_SEASON = false;
    private boolean STAGE_FRAME;
    /**
     * 0 while the list shows seasons, 1 while it shows episodes; the item click listener branches
     * on it.
     */
    private static int SERIAL_LIST_TYPE = 0;
    /**
     * One-based number of the last tapped season.
     */
    private static int LAST_CHECKED_SEASON;
    /**
     * Counter cycling 0, 1, 2 in onActivityResult, so the episode path clears the memory cache on
     * only one return in three.
     */
    private int CACHE_ITEMS_COUNT = 0;
    /**
     * Fetches KODIKS_URI asynchronously with browser-like headers, using the page itself as
     * Referer, and routes the HTML by stage. A network failure, a non-success status or an
     * exception while handling the page shows the not-found toast and calls the superclass back
     * handler, which closes the activity even while an episode list is showing.
     */
    private void DOWNLOAD_KODIK(){
        LOADING.setContent(R.string.kodik_process);
        LOADING.show();
        Request request = new Request.Builder()
                .url(KODIKS_URI)
                .addHeader("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,image/webp,image/apng,*/*;q=0.8")
                .addHeader("Accept-language", "ru-RU,ru;q=0.8,en-US;q=0.6,en;q=0.4,kk;q=0.2,tg;q=0.2")
                .addHeader("Referer", KODIKS_URI)
                .addHeader("Upgrade-insecure-requests","1")
                .addHeader("User-agent", AnyHelper.RNDUserAgent(this))
                .build();
        client.newCall(request).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        LOADING.dismiss();
                        Toast.makeText(Kodik.this, R.string.video_not_found_on_kodik, Toast.LENGTH_SHORT).show();
                        Kodik.super.onBackPressed();
                    }
                });
            }
            @Override
            public void onResponse(Call call, final Response r) {
                // Runs on OkHttp's worker thread as soon as any reply arrives, before the body is
                // read.
                LOADING.dismiss();
                if (r.isSuccessful()){
                    Kodik.this.runOnUiThread(new Runnable() {
                        public void run() {
                            try {
                                // The body is read here on the main thread; the permitAll
                                // StrictMode policy set in onCreate keeps the platform's
                                // network-on-main-thread check from rejecting this read.
                                String response = r.body().string();
                                // After GetIframe has followed one iframe, the page is parsed
                                // whatever it contains; before that, only a page with the serial
                                // panel is parsed, and any other page is treated as a wrapper
                                // holding another iframe.
                                if (STAGE_FRAME)
                                    Parse(response);
                                else {
                                    if (response.contains("<div class=\"serial-panel\">"))
                                        Parse(response);
                                    else
                                        GetIframe(response);
                                }
                            } catch (Exception ex) {
                                Toast.makeText(Kodik.this, R.string.video_not_found_on_kodik, Toast.LENGTH_SHORT).show();
                                Kodik.super.onBackPressed();
                            }
                        }
                    });
                }else{
                    // Closing releases the unread body of the failed reply.
                    r.close();
                    Kodik.this.runOnUiThread(new Runnable() {
                        public void run() {
                            Toast.makeText(Kodik.this, R.string.video_not_found_on_kodik, Toast.LENGTH_SHORT).show();
                            Kodik.super.onBackPressed();
                        }
                    });
                }
            }
        });
    }
    /**
     * Posts the form fields domain, bad_user=false, type, hash and id to DOMAIN/get-video and
     * hands the reply text to ProcessFile on the UI thread. Films call it with the scraped domain
     * and type "video", episodes with a fixed domain string and type "seria". Failures end the
     * same way as in DOWNLOAD_KODIK.
     */
    private void GetFile(String domain, String k_type, String k_hash, String id){
        LOADING.setContent(R.string.kodik_getting_file);
        LOADING.show();
        RequestBody formBody = new FormBody.Builder()
                .add("domain",domain)
                .add("bad_user","false")
                .add("type",k_type)
                .add("hash", k_hash)
                .add("id", id)
                .build();
        Request request = new Request.Builder()
                .url(DOMAIN+"/get-video")
                .addHeader("accept", "text/html,application/xhtml+xml,application/xml;q=0.9,image/webp,image/apng,*/*;q=0.8")
                .addHeader("accept-language", "ru-RU,ru;q=0.8,en-US;q=0.6,en;q=0.4,kk;q=0.2,tg;q=0.2")
                .addHeader("referer", "https://4h0y.bitbucket.io/")
                .addHeader("upgrade-insecure-requests","1")
                .addHeader("user-agent", AnyHelper.RNDUserAgent(this))
                .method("POST", RequestBody.create(null, new byte[0]))
                .post(formBody)
                .build();
        client.newCall(request).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        LOADING.dismiss();
                        Toast.makeText(Kodik.this, R.string.video_not_found_on_kodik, Toast.LENGTH_SHORT).show();
                        Kodik.super.onBackPressed();
                    }
                });
            }
            @Override
            public void onResponse(Call call, final Response r) {
                // Dismissed before ProcessFile runs, which may show the spinner again for a
                // playlist fetch.
                LOADING.dismiss();
                if (r.isSuccessful()){
                    Kodik.this.runOnUiThread(new Runnable() {
                        public void run() {
                            try {
                                ProcessFile(r.body().string());
                            }catch (Exception ex) {
                                Toast.makeText(Kodik.this,R.string.video_not_found_on_kodik,Toast.LENGTH_SHORT).show();
                                Kodik.super.onBackPressed();
                            }
                        }
                    });
                }else{
                    r.close();
                    Kodik.this.runOnUiThread(new Runnable() {
                        public void run() {
                            Toast.makeText(Kodik.this,R.string.video_not_found_on_kodik,Toast.LENGTH_SHORT).show();
                            Kodik.super.onBackPressed();
                        }
                    });
                }
            }
        });
    }
    /**
     * Pulls the first iframe src out of the page, makes it absolute and fetches it; a page without
     * one ends the activity with the not-found toast.
     */
    private void GetIframe(String page){
        try{
            String resp = page;
            int index = resp.indexOf("<iframe src=\"");
            // A match at position 0 counts as no match.
            if(index > 0) {
                // 13 is the length of <iframe src=" so the cut starts at the address itself; the
                // address ends at the next double quote.
                resp = resp.substring(index + 13);
                int stop = resp.indexOf("\"");
                resp = resp.substring(0, stop);
                KODIKS_URI = resp;
                if (KODIKS_URI.startsWith("//"))
                    KODIKS_URI = PROTOCOL + KODIKS_URI;
                DOWNLOAD_KODIK();
                // Set after the enqueue but still before the response is handled, because the
                // handler is posted to this same UI thread and runs only after this method
                // returns.
                STAGE_FRAME = true;
            }else{
                Toast.makeText(this,R.string.video_not_found_on_kodik,Toast.LENGTH_SHORT).show();
                Kodik.super.onBackPressed();
            }
        }catch (Exception ex) {
            Toast.makeText(this,R.string.video_not_found_on_kodik,Toast.LENGTH_SHORT).show();
            Kodik.super.onBackPressed();
        }
    }
    /**
     * Serial pages, whose address contains /serial/, go through the translation stage, which
     * refetches the chosen translation page, and then the season stage, which fills the list. Any
     * other page is read as a single film and sent to GetFile.
     */
    private void Parse(String data){
        if (KODIKS_URI.contains("/serial/")){
            if (STAGE_TRNS){
                try {
                    String resp = data;
                    // 37 is the length of <div class="serial-translations-box"> and the box ends
                    // at the first </div> after it.
                    int index = resp.indexOf("<div class=\"serial-translations-box\">");
                    if(index > 0) {
                        ArrayList<String> translations = new ArrayList<String>();
                        final ArrayList<String> TRANSLATION_IDS = new ArrayList<String>();
                        resp = resp.substring(index + 37);
                        int stop = resp.indexOf("</div>");
                        resp = resp.substring(0, stop);
                        String resp_array = resp;
                        while(resp_array.contains("<option value=\"")){
                            int stop_now;
                            int start_now;
                            String search_string = "<option value=\"";
                            start_now = resp_array.indexOf(search_string);
                            resp_array = resp_array.substring(start_now + 15);
                            stop_now = resp_array.indexOf("\"");
                            String rest = resp_array.substring(stop_now);
                            String k_id = resp_array.substring(0,stop_now);
                            if (k_id.startsWith("//"))
                                k_id = String.format("%s%s",PROTOCOL,k_id);
                            TRANSLATION_IDS.add(k_id.trim());
                            int title_start = rest.indexOf("\">");
                            rest = rest.substring(title_start + 2);
                            stop_now = rest.indexOf("<");
                            resp_array = rest.substring(stop_now);
                            rest = rest.substring(0,stop_now);
                            translations.add(rest.trim());
                        }
                        // While this dialog is open STAGE_TRNS stays true, so the season block
                        // below is skipped for this page; the season page arrives with the next
                        // response, after a choice. If the box holds no options, no dialog
                        // appears.
                        if (translations.size() > 0){
                            new MaterialDialog.Builder(this).title(R.string.mw_choose_voice).items(translations).itemsCallback(new MaterialDialog.ListCallback() {
                                @Override
                                public void onSelection(MaterialDialog dialog, View vw, int which, CharSequence text) {
                                    KODIKS_URI = TRANSLATION_IDS.get(which);
                                    DOWNLOAD_KODIK();
                                    // Flags change after the enqueue but before the response is
                                    // handled, as in GetIframe, so the translation page is parsed
                                    // as seasons.
                                    STAGE_TRNS = false;
                                    STAGE_SEASON = true;
                                }
                            }).cancelListener(new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialog) {
                                    // Cancelling the translation choice leaves no page to continue
                                    // with, so the activity finishes.
                                    finish();
                                }
                            }).show();
                        }
                    }else{
                        // Without a translation box, or when its parsing throws, this same page
                        // goes on to the season stage below.
                        STAGE_TRNS = false;
                        STAGE_SEASON = true;
                    }
                }catch (Exception e){
                    STAGE_TRNS = false;
                    STAGE_SEASON = true;
                }
            }
            if (STAGE_SEASON){
                try{
                    int start_from = KODIKS_URI.indexOf("/serial/");
                    String raw = KODIKS_URI.substring(start_from + 8);
                    start_from = raw.indexOf("/");
                    raw.substring(start_from+1);
                    this.FID = raw.substring(0,start_from).trim();
                    this.FILM_ID = "k_"+this.FID;
                }catch (Exception ex){

                }
                // Fresh lists each time, so a refetched page never appends to the previous
                // seasons.
                SEASON_IDS = new ArrayList<String>();
                SEASONS = new ArrayList<String>();
                EPISODES = new ArrayList<String>();
                String resp = data;
                String resp_array = resp;
                int index = resp.indexOf("<div class=\"serial-seasons-box\">");
                if(index > 0) {
                    // 32 is the length of <div class="serial-seasons-box">.
                    resp = resp.substring(index + 32);
                    int stop = resp.indexOf("</div>");
                    resp = resp.substring(0, stop);
                    resp_array = resp;
                    // Same option walk as for translations, except the value is kept unchanged and
                    // the label starts after the first >, so extra attributes such as selected
                    // after the value are skipped.
                    while(resp_array.contains("<option value=\"")){
                        int stop_now;
                        int start_now;
                        String search_string = "<option value=\"";
                        start_now = resp_array.indexOf(search_string);
                        resp_array = resp_array.substring(start_now + 15);
                        stop_now = resp_array.indexOf("\"");
                        String rest = resp_array.substring(stop_now);
                        String k_id = resp_array.substring(0,stop_now);
                        SEASON_IDS.add(k_id);
                        int title_start = rest.indexOf(">");
                        rest = rest.substring(title_start + 1);
                        stop_now = rest.indexOf("<");
                        resp_array = rest.substring(stop_now);
                        rest = rest.substring(0,stop_now);
                        SEASONS.add(rest);
                    }
                    if (SEASONS.size() > 0){
                        // For each season id, the block from <div class="season-ID"> to its first
                        // </div> in the whole page becomes that season's EPISODES entry, keeping
                        // EPISODES index-aligned with SEASONS for the item click listener.
                        for (int i=0; i<SEASON_IDS.size(); i++){
                            String eps = data.substring(data.indexOf("<div class=\"season-"+SEASON_IDS.get(i)+"\">"));
                            eps = eps.substring(0,eps.indexOf("</div>"));
                            EPISODES.add(eps);
                        }
                        lst.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, SEASONS));
                        SERIAL_LIST_TYPE = 0;
                        setTitle(R.string.mw_choos_season);
                    }
                }
            }
        }else{
            // Each of the three values is searched in its own try, so a missing or broken one
            // stays null while the others are still read.
            String DOM = null;
            String hash = null;
            String ID = null;
            try {
                String c = data;
                int ind = c.indexOf("var domain = \"");
                if (ind > 0) {
                    // 14 is the length of var domain = " and the value ends at the next double
                    // quote.
                    c = c.substring(ind + 14);
                    ind = c.indexOf("\"");
                    DOM = c.substring(0, ind).trim();
                }
            } catch (Exception e) {

            }

            try {
                String c = data;
                int ind = c.indexOf("hash: '");
                if (ind > 0) {
                    // 7 is the length of hash: ' and the value ends at the next single quote.
                    c = c.substring(ind + 7);
                    ind = c.indexOf("'");
                    hash = c.substring(0, ind).trim();
                }
            } catch (Exception e) {

            }
            try {
                String c = data;
                int ind = c.indexOf("id: '");
                if (ind > 0) {
                    // 5 is the length of id: ' and the value ends at the next single quote.
                    c = c.substring(ind + 5);
                    ind = c.indexOf("'");
                    ID = c.substring(0, ind).trim();
                    this.FID = ID;
                    this.FILM_ID = "k_" + ID;
                }
            } catch (Exception e) {

            }
            GetFile(DOM,"video",hash,ID);
        }
    }
    /**
     * Turns the get-video JSON into stream choices. A links object gives one scheme-relative src
     * per listed height; a link string naming an m3u8 is fetched as a master playlist and its
     * variants listed. The quality setting then decides: "0" asks the user, "1" takes the second
     * entry, "2" the last, and any other value launches nothing. Any exception shows the not-found
     * toast and closes the activity.
     */
    private void ProcessFile(String json){
        ArrayList<String> qlt = new ArrayList<String>();
        final ArrayList<String> uris = new ArrayList<String>();
        try {
            JSONObject response = new JSONObject(json);
            if (response.has("links")){
                JSONObject links = response.getJSONObject("links");
                // Heights are checked in ascending order, so qlt and uris stay parallel and sorted
                // from lowest to highest; a height missing from links is skipped.
                if (links.has("240")) {
                    qlt.add("240p (Низкое)");
                    uris.add(links.getJSONObject("240").getString("src"));
                }
                if (links.has("360")) {
                    qlt.add("360p (Среднее)");
                    uris.add(links.getJSONObject("360").getString("src"));
                }
                if (links.has("480")) {
                    qlt.add("480p (Среднее)");
                    uris.add(links.getJSONObject("480").getString("src"));
                }
                if (links.has("720")) {
                    qlt.add("720p (Высокое)");
                    uris.add(links.getJSONObject("720").getString("src"));
                }
                if (links.has("1080")) {
                    qlt.add("1080p (Высокое)");
                    uris.add(links.getJSONObject("1080").getString("src"));
                }
                switch (Settings.Quality.GetQuality(this)){
                    case "0":
                        new MaterialDialog.Builder(this)
                                .title(R.string.mw_choose_quality)
                                .items(qlt)
                                .itemsCallback(new MaterialDialog.ListCallback() {
                                    @Override
                                    public void onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
                                        String uri = PROTOCOL+uris.get(which).replace(":hls:manifest.m3u8","");
                                        VideoLauncher.Launch(Kodik.this, uri, FILM_NAME, null, FILM_ID);
                                    }
                                })
                                .dismissListener(new DialogInterface.OnDismissListener() {
                                    @Override
                                    public void onDismiss(DialogInterface dialog) {
                                        // For a film, closing the dialog also closes the activity;
                                        // with episodes listed, the list stays for the next pick.
                                        if (!hasEpisodes)
                                            Kodik.super.onBackPressed();
                                    }
                                })
                                .show();
                        break;
                    case "1":
                        // Index 1 is the second available height, e.g. 360p when 240p and 360p are
                        // present; with a single entry the get throws and the outer catch reports
                        // the video as not found.
                        String uri = PROTOCOL+uris.get(1).replace(":hls:manifest.m3u8","");
                        VideoLauncher.Launch(this, uri, FILM_NAME, null, FILM_ID);
                        break;
                    case "2":
                        // The last entry is the highest available height.
                        uri = PROTOCOL+uris.get(uris.size()-1).replace(":hls:manifest.m3u8","");
                        VideoLauncher.Launch(this, uri, FILM_NAME, null, FILM_ID);
                        break;
                }
            }else if (response.has("link")){
                String uri = response.getString("link");
                // Only an m3u8 link is followed; any other link ends with the not-found toast.
                if (uri.contains("m3u8")){
                    LOADING.setContent(R.string.kodik_getting_file);
                    LOADING.show();
                    Ion.with(this)
                            .load(uri)
                            .asString()
                            .withResponse()
                            .setCallback(new FutureCallback<com.koushikdutta.ion.Response<String>>() {
                                @Override
                                public void onCompleted(Exception e, com.koushikdutta.ion.Response<String> result) {
                                    LOADING.dismiss();
                                    if(e == null){
                                        String body = result.getResult();
                                        // A playlist without stream entries launches nothing and
                                        // leaves the activity open.
                                        if (body.contains("#EXT-X-STREAM-INF:RESOLUTION=")){
                                            final ArrayList<String> qualities = new ArrayList<String>();
                                            final ArrayList<String> uris = new ArrayList<String>();
                                            while(body.contains("#EXT-X-STREAM-INF:RESOLUTION=")){
                                                // 29 is the length of #EXT-X-STREAM-INF:RESOLUTION=.
                                                // res is the text up to the next comma, and the
                                                // label is chosen from its leading digits: 64, 85,
                                                // 128 or 192; any other res is its own label.
                                                body = body.substring(body.indexOf("#EXT-X-STREAM-INF:RESOLUTION=")).substring(29);
                                                int index = body.indexOf(",");
                                                String r = body.substring(index);
                                                String res = body.substring(0,index);
                                                if (res.startsWith("64"))
                                                    qualities.add("360p (Среднее)");
                                                else if (res.startsWith("85"))
                                                    qualities.add("480p (Среднее)");
                                                else if (res.startsWith("128"))
                                                    qualities.add("720p (Высокое)");
                                                else if (res.startsWith("192"))
                                                    qualities.add("1080p (Высокое)");
                                                else
                                                    qualities.add(res);
                                                r = r.substring(r.indexOf("http"));
                                                body = r.substring(r.indexOf(".m3u8"));
                                                r = r.substring(0,r.indexOf(".m3u8")+5);
                                                uris.add(r);
                                            }
                                            // Same quality rules as for the links object, but
                                            // these addresses are used as found, with no scheme
                                            // prefix or suffix removal, and this dialog has no
                                            // dismiss handler.
                                            switch (Settings.Quality.GetQuality(Kodik.this)){
                                                case "0":
                                                    new MaterialDialog.Builder(Kodik.this)
                                                            .title(R.string.mw_choose_quality)
                                                            .items(qualities)
                                                            .itemsCallback(new MaterialDialog.ListCallback() {
                                                                @Override
                                                                public void onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
                                                                    String uri = uris.get(which);
                                                                    VideoLauncher.Launch(Kodik.this, uri, FILM_NAME, null, FILM_ID);
                                                                }
                                                            })
                                                            .show();
                                                    break;
                                                case "1":
                                                    // The second variant in playlist order, which is not
                                                    // necessarily the second-lowest height.
                                                    String uri = uris.get(1);
                                                    VideoLauncher.Launch(Kodik.this, uri, FILM_NAME, null, FILM_ID);
                                                    break;
                                                case "2":
                                                    uri = uris.get(uris.size()-1);
                                                    VideoLauncher.Launch(Kodik.this, uri, FILM_NAME, null, FILM_ID);
                                                    break;
                                            }

                                        }
                                    }else{
                                        Toast.makeText(Kodik.this, R.string.video_not_found_on_kodik,Toast.LENGTH_SHORT).show();
                                        Kodik.super.onBackPressed();
                                    }
                                }
                            });
                }else{
                    Toast.makeText(this, R.string.video_not_found_on_kodik,Toast.LENGTH_SHORT).show();
                    Kodik.super.onBackPressed();
                }
            }else{
                Toast.makeText(this,R.string.video_not_found_on_kodik,Toast.LENGTH_SHORT).show();
                Kodik.super.onBackPressed();
            }

        }catch (Exception e){
            Toast.makeText(this,R.string.video_not_found_on_kodik,Toast.LENGTH_SHORT).show();
            super.onBackPressed();
        }

    }
    /**
     * Passes the player result to VideoLauncher under the current FILM_ID, then clears the memory
     * cache. With episodes listed the counter goes 0 to 1 with a clear, 1 to 2, then 2 to 0, so
     * the first, fourth, seventh return and so on clear with false; outside episodes every return
     * clears with true.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        VideoLauncher.activityResult(requestCode, resultCode, data, FILM_ID);
        if (hasEpisodes){
            if (CACHE_ITEMS_COUNT == 0){
                MemoryCache.ClearCache(this,false);
                CACHE_ITEMS_COUNT++;
            }else if(CACHE_ITEMS_COUNT == 2){
                CACHE_ITEMS_COUNT = 0;
            }else{
                CACHE_ITEMS_COUNT++;
            }
        }else{
            MemoryCache.ClearCache(this,true);
        }
    }
    /**
     * With the episode list showing, back rebuilds the season list from SEASONS and stays;
     * otherwise it closes as usual.
     */
    @Override
    public void onBackPressed(){
        if (!hasEpisodes){
            super.onBackPressed();
        }else {
            setTitle(getString(R.string.mw_choos_season));
            lst.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, SEASONS));
            SERIAL_LIST_TYPE = 0;
            hasEpisodes = false;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Theme Engine
        if (Settings.Theme.GetTheme(this).contains("White")){
            setTheme(R.style.AppTheme);
        }else if(Settings.Theme.GetTheme(this).contains("Dark")) {
            setTheme(R.style.AppDarkTheme_actionBar);
        }
        // The theme is applied before super.onCreate and setContentView so the views are built
        // with it.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_kodik);
        // Static fields keep values from any earlier instance, so the stage flags and list mode
        // are reset before a new lookup begins.
        STAGE_FRAME = false;
        CACHE_ITEMS_COUNT = 0;
        // Get default domain to video hostings
        DOMAIN = Settings.DEFAULT_KODIK_DOMAIN.get(this);
        // Applies to the main thread, where DOWNLOAD_KODIK and GetFile read response bodies inside
        // their UI runnables.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        STAGE_TRNS = true;
        STAGE_SEASON = false;
        SERIAL_LIST_TYPE = 0;
        hasEpisodes = false;
        // Not cancelable, so only the callbacks, not the user, can dismiss the spinner while a
        // request runs.
        LOADING = new MaterialDialog.Builder(this)
                .cancelable(false)
                .progress(true,0)
                .progressIndeterminateStyle(true)
                .build();
        lst = findViewById(R.id.kodik_list_view);
        lst.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A season tap walks that season's stored option HTML like the translation
                // options, collecting episode addresses and titles. A title gets the eye prefix
                // when Sql.Seasons has that one-based season and zero-based episode recorded under
                // "k_"+FID. Adapter, title and mode are set inside the loop, so a season without
                // options leaves the season list and hasEpisodes as they were.
                if (SERIAL_LIST_TYPE == 0){ // Seasons
                    String seasonHtml = EPISODES.get(position);
                    LAST_CHECKED_SEASON = position + 1;
                    EPISODE_TITLES = new ArrayList<String>();
                    EPISODE_IDS = new ArrayList<String>();
                    int episode_idx = 0;
                    while(seasonHtml.contains("<option value=\"")){
                        int stop_now;
                        int start_now;
                        String search_string = "<option value=\"";
                        start_now = seasonHtml.indexOf(search_string);
                        seasonHtml = seasonHtml.substring(start_now + 15);
                        stop_now = seasonHtml.indexOf("\"");
                        String rest = seasonHtml.substring(stop_now);
                        String k_id = seasonHtml.substring(0,stop_now);
                        if (k_id.startsWith("//"))
                            k_id = String.format("%s%s",PROTOCOL,k_id);
                        EPISODE_IDS.add(k_id);
                        int title_start = rest.indexOf(">");
                        rest = rest.substring(title_start + 1);
                        stop_now = rest.indexOf("<");
                        seasonHtml = rest.substring(stop_now);
                        rest = rest.substring(0,stop_now); //title
                        if (Sql.Seasons.get("k_"+FID,Integer.toString(LAST_CHECKED_SEASON),Integer.toString(episode_idx)))
                            rest = getResources().getString(R.string.eye)+" "+rest;
                        EPISODE_TITLES.add(rest);
                        lst.setAdapter(new ArrayAdapter<String>(Kodik.this, android.R.layout.simple_list_item_1, EPISODE_TITLES));
                        SERIAL_LIST_TYPE = 1;
                        setTitle(R.string.mw_choose_episode);
                        hasEpisodes = true;
                        episode_idx++;
                    }
                }else{ // Episodes (Seria ID)
                    String seria_uri = EPISODE_IDS.get(position);
                    try {
                        int index = seria_uri.indexOf("/seria/");
                        String tmp = seria_uri.substring(index + 7);
                        index = tmp.indexOf("/");
                        String tail = tmp.substring(index+1);
                        String seria_id = tmp.substring(0,index).trim();
                        index = tail.indexOf("/");
                        String seria_hash = tail.substring(0,index).trim();
                        FILM_NAME = READONLY_FILM_NAME + " (" +LAST_CHECKED_SEASON+ "x" + (position+1) + ")";
                        FILM_ID = "k_"+FID+"s"+(LAST_CHECKED_SEASON-1)+"e"+position;
                        if (!Sql.Seasons.get("k_"+FID,Integer.toString(LAST_CHECKED_SEASON),Integer.toString(position)))
                            Sql.Seasons.set("k_"+FID,Integer.toString(LAST_CHECKED_SEASON),Integer.toString(position));
                        // Fix items text
                        AppCompatTextView textView = (AppCompatTextView) view;
                        if (!textView.getText().toString().startsWith(getString(R.string.eye)))
                            textView.setText(String.format("%s %s",getString(R.string.eye),textView.getText()));
                        GetFile("4h0y.bitbucket.io","seria",seria_hash,seria_id);
                    }catch (Exception ex){

                    }
                }
            }
        });
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(getString(R.string.video_from_kodik));
        // The "t" extra must be present; with "live", "u" already holds the player page address,
        // otherwise "kp" is the id sent to api.js.
        QUERY = getIntent().getExtras().getString("t");
        if (getIntent().hasExtra("live")){
            KODIKS_URI = getIntent().getExtras().getString("u");
            DOWNLOAD_KODIK();
        }else{
            if (getIntent().hasExtra("kp"))
                KPID = getIntent().getExtras().getString("kp");
            String Referer = PROTOCOL+"//player-page.example/video/"+KPID+"/page.html";
            // The api.js reply is a script; the iframe address is read from its
            // player_iframe.setAttribute("src", "...") call, 35 being the length of that prefix,
            // and made absolute before the first DOWNLOAD_KODIK.
            Ion.with(this)
                    .load("POST",DOMAIN+"/api.js?width=610&height=370&kp_id="+KPID)
                    .addHeader("Accept","*/*")
                    .addHeader("Accept-Language","ru-RU,ru;q=0.8,en-US;q=0.6,en;q=0.4,kk;q=0.2,tg;q=0.2")
                    .addHeader("Connection","keep-alive")
                    .addHeader("Host", Uri.parse(DOMAIN).getHost())
                    .addHeader("Referer", Referer)
                    .addHeader("User-Agent", AnyHelper.RNDUserAgent(this))
                    .asString()
                    .withResponse()
                    .setCallback(new FutureCallback<com.koushikdutta.ion.Response<String>>() {
                        @Override
                        public void onCompleted(Exception e, com.koushikdutta.ion.Response<String> result) {
                            LOADING.dismiss();
                            try {
                                String resp = result.getResult();
                                int index = resp.indexOf("player_iframe.setAttribute(\"src\", \"");
                                resp = resp.substring(index + 35);
                                index = resp.indexOf("\"");
                                KODIKS_URI = resp.substring(0, index).trim();
                                if (KODIKS_URI.startsWith("//"))
                                    KODIKS_URI = PROTOCOL + KODIKS_URI;
                                DOWNLOAD_KODIK();
                            }catch (Exception ex){
                                Log.e("ex",ex.getMessage()+"/");
                                Toast.makeText(Kodik.this, R.string.video_not_found_on_kodik, Toast.LENGTH_SHORT).show();
                                Kodik.super.onBackPressed();
                            }
                        }
                    });
        }
        // Runs after the first request has been started in either branch; the search text replaces
        // what DOWNLOAD_KODIK set in the live branch, and the first response dismisses the
        // spinner.
        FILM_NAME = QUERY;
        READONLY_FILM_NAME = QUERY;
        getSupportActionBar().setSubtitle(QUERY);
        LOADING.setContent(R.string.kodik_search_film);
        LOADING.show();
    }
    @Override
    public void onStart(){
        super.onStart();
        MemoryCache.checkCache(this);
    }
    /**
     * Up in the action bar behaves exactly like onBackPressed and always reports the event as
     * handled.
     */
    @Override
    public boolean onSupportNavigateUp() {
        if (!hasEpisodes){
            super.onBackPressed();
        }else {
            setTitle(getString(R.string.mw_choos_season));
            lst.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, SEASONS));
            SERIAL_LIST_TYPE = 0;
            hasEpisodes = false;
        }
        return true;
    }
}
