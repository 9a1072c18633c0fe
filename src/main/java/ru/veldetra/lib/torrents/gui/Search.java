/*
 * Searches several torrent sources for a title passed in the launching intent and shows the
 * combined results in one list, where a tap offers to open or save the chosen torrent or to open
 * its magnet. onCreate reads the query and type, points the shared URI at the RUTOR search page
 * and starts three independent fetches: Get for that page, Torrentom and Filmix. Get's reply is
 * routed by the static SERVER tag through Parse to RUTOR, and whether that request fails or
 * parses, control moves to GetY, whose reply is parsed by YOHOHO, the last step, which closes the
 * progress dialog and ends the screen if nothing at all was found. The parsers scrape HTML by
 * cutting the text at fixed markers and append each hit to two parallel lists, a display row and a
 * string the click handler reads as JSON with torrent and magnet fields, then rebuild the list
 * adapter from the rows. Most settings live in static fields that outlive a single activity, so
 * onCreate reassigns them at the start of each search.
 */
package ru.veldetra.lib.torrents.gui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.StrictMode;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.fedorvlasov.lazylist.MemoryCache;
import com.pellato.filmix.Helpers.Domain;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;
import com.koushikdutta.ion.builder.Builders;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Random;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.json.JSONObject;

import ru.talrolor.kino.hd.Helpers.AnyHelper;
import ru.talrolor.kino.hd.R;
import ru.veldetra.lib.torrents.Adapters.Torrents;
import ru.veldetra.lib.torrents.Helpers.Domains;
import ru.veldetra.lib.torrents.Helpers.Download;
import ru.veldetra.lib.torrents.Helpers.Json;
import ru.veldetra.lib.torrents.Helpers.Launcher;
import ru.veldetra.lib.torrents.Helpers.Prefs;

public class Search extends AppCompatActivity {
    /**
     * Display rows, one per result, built by Json.Get from the scraped fields and copied into an
     * array for the Torrents adapter each time the list is refreshed.
     */
    private ArrayList<String> TORRENTS_ARRAY = new ArrayList<>();
    /**
     * Parallel to TORRENTS_ARRAY: every parser appends to both lists together, so entry i here is
     * the link data for row i there; the click handler parses it as JSON and reads its torrent and
     * magnet fields.
     */
    private ArrayList<String> TORRENTS_URIS = new ArrayList<>();
    /**
     * Filled by String.format with the domain, a random int and the URI-encoded query, in that
     * order.
     */
    private static final String TORRENTOM_API = "%s/ajax.php?rnd=%d&action=quicksearch&keyword=%s";
    private static final String UNDERVERSE_API = "%s/tracker.php";
    /**
     * Filled with FILMIX_DOMAIN and the id from the fid extra.
     */
    private static final String FILMIX_TORRENT_API = "%s/download/%s";
    /**
     * Address the next Get or GetY request loads; each step of the search overwrites it before
     * fetching. Static, so it is shared by every instance of this screen.
     */
    private static String URI;
    /**
     * Null when the intent has no fid extra, which makes Filmix return at once.
     */
    private static String FILMIX_ID;
    private static String FILMIX_DOMAIN;
    /**
     * Title from the q extra; appended as given to the RUTOR path, form-encoded in GetY,
     * URI-encoded in Torrentom and used as the prefix of saved file names.
     */
    private static String QUERY;
    /**
     * "M" or "S" from the type extra; chooses which RUTOR search path onCreate builds.
     */
    private static String TYPE;
    private static Boolean THEME;
    /**
     * Tag that Parse switches on to pick the parser for the page just loaded, so it has to be set
     * before the matching request starts.
     */
    private static String SERVER;
    /**
     * Per-source cap on rows read; each loop increments its counter before comparing, so the first
     * test is against 1 and a cap of 0 or below never matches, leaving the loop to run until its
     * marker runs out.
     */
    private static int count;
    private ListView lst;
    /**
     * One client shared by every Get call.
     */
    private static OkHttpClient client = new OkHttpClient();
    /**
     * Built in onCreate before the first Get, since Get and GetY show it straight away.
     */
    private MaterialDialog loading;
    private static String UNDERVERSE_DOMAIN = "http://underverse.in";
    /**
     * Prefix for the Torrentom quick search and for the relative links read from its pages.
     */
    private static String TORRENTOM_DOMAIN = "http://torrentom.com";
    private static boolean FAST_SEARCH = true;
    private static boolean TORRENTINO_SEARCH = true;
    private static String ORIG_QUERY = "Форсаж%206";

    private void FAST(String res) {
        if(FAST_SEARCH){
            try {
                res = res.substring(res.indexOf("itemprop=\"url\" content=\"") + 24);
                String block = res.substring(0, res.indexOf("</em></div></div></div>"));
                String link = block.substring(0, block.indexOf("\""));
                this.URI = Domains.FAST(Search.this) + link;
                if(block.contains("Торренты удалены по требованию правообладателя")){
                    if (TYPE.equals("M")) {
                        this.URI = Domains.TORRENTINO(Search.this) + "/search?type=movies&search=" + QUERY;
                    } else if (TYPE.equals("S")) {
                        this.URI = Domains.TORRENTINO(Search.this) + "/search?type=shows&search=" + QUERY;
                    } else {
                        Toast.makeText(this, R.string.api_error, Toast.LENGTH_SHORT).show();
                        super.finish();
                    }
                }else {
                    FAST_SEARCH = false;
                }
            }catch (Exception ignored){

            }
        }else {
            int c = 0;
            while (res.contains("<div class='c2")) {
                res = res.substring(res.indexOf("<div class='c2"));
                String name_t = res.substring(res.indexOf("<b>") + 3);
                String name = QUERY + " | " + name_t.substring(0, name_t.indexOf("</b>"));
                name_t = name_t.substring(name_t.indexOf("</b>"));

                name_t = name_t.substring(name_t.indexOf("<div class='c3'>") + 16);
                String qua = name_t.substring(0, name_t.indexOf("</"));
                name_t = name_t.substring(name_t.indexOf("</"));

                name_t = name_t.substring(name_t.indexOf("div class='c5'>") + 15);
                String size = name_t.substring(0, name_t.indexOf("</"));
                name_t = name_t.substring(name_t.indexOf("</"));

                name_t = name_t.substring(name_t.indexOf("<a href=\"") + 9);
                String link = Domains.FAST(Search.this) + name_t.substring(0, name_t.indexOf("\""));
                name_t = name_t.substring(name_t.indexOf("\""));
                String torrent = Json.Magnet(link, "null");

                TORRENTS_URIS.add(torrent);
                TORRENTS_ARRAY.add(Json.Get(name, qua, size, "-", "FAST-TORRENT"));
                c++;
                if (c == count) {
                    res = "";
                } else {
                    res = name_t;
                }
            }
            String[] Torrents_arr = new String[TORRENTS_ARRAY.size()];
            Torrents_arr = TORRENTS_ARRAY.toArray(Torrents_arr);
            Torrents adapter = new Torrents(this, Torrents_arr);
            lst.setAdapter(adapter);

            if (TYPE.equals("M")) {
                this.URI = Domains.TORRENTINO(Search.this) + "/search?type=movies&search=" + QUERY;
            } else if (TYPE.equals("S")) {
                this.URI = Domains.TORRENTINO(Search.this) + "/search?type=shows&search=" + QUERY;
            } else {
                Toast.makeText(this, R.string.api_error, Toast.LENGTH_SHORT).show();
                super.finish();
            }

        }
    }
    /**
     * Requests the download page for the fid item with browser-like headers, no cache and a random
     * user agent, then turns each file-item block into a row.
     */
    private void Filmix(){
        // Only screens opened with a fid extra query this source.
        if (FILMIX_ID == null) {
            return;
        }
        Log.e("ff", String.format(FILMIX_TORRENT_API, FILMIX_DOMAIN, FILMIX_ID));
        Ion.with(Search.this)
                .load(String.format(FILMIX_TORRENT_API, FILMIX_DOMAIN, FILMIX_ID))
                .addHeader("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,image/webp,image/apng,*/*;q=0.8")
                .addHeader("Accept-Language", "ru-RU,ru;q=0.8,en-US;q=0.6,en;q=0.4,kk;q=0.2,tg;q=0.2")
                .addHeader("Cache-Control", "max-age=0")
                .addHeader("Referer", FILMIX_DOMAIN)
                .addHeader("Upgrade-Insecure-Requests", "1")
                .noCache()
                .userAgent(AnyHelper.RNDUserAgent(Search.this))
                .asString()
                .withResponse()
                .setCallback(new FutureCallback<Response<String>>() {
                    @Override
                    public void onCompleted(Exception e, Response<String> result) {
                        // On a network error nothing is added and nothing is shown for this
                        // source.
                        if (e == null) {
                            String html = result.getResult();
                            int c = 0;
                            // Each pass consumes one file-item block: its text up to the first
                            // closing div becomes the name, and the quoted address in the next
                            // window.location.href assignment becomes the torrent link.
                            while (html.contains("<div class=\"file-item\">")) {
                                // The +23 is the marker's length, so html starts right after it;
                                // the other parsers use the same marker-length offsets.
                                html = html.substring(html.indexOf("<div class=\"file-item\">") + 23);
                                String txt = html.substring(0, html.indexOf("</div>"));
                                html = html.substring(html.indexOf("</div>"));
                                // The quality is the text inside the last pair of parentheses, for
                                // example "Name (1080p)" gives "1080p"; a name without a closing
                                // parenthesis gets "-".
                                String quality = txt.substring(txt.lastIndexOf("(") + 1);
                                quality = quality.contains(")") ? quality.substring(0, quality.indexOf(")")) : "-";
                                // The +22 skips the window.location.href=' prefix, so the address
                                // runs up to the next single quote.
                                String torrent = html.substring(html.indexOf("window.location.href='") + 22);
                                String out = torrent.substring(0, torrent.indexOf("'"));
                                html = torrent.substring(torrent.indexOf("'"));
                                c++;
                                // At the cap html is emptied to end the loop, but the current row
                                // is still added below.
                                if (c == count) {
                                    html = "";
                                }
                                // The magnet field is given as empty text, so a tap on a row from
                                // this source gets the three-choice dialog whenever the torrent
                                // address is non-empty.
                                out = Json.Magnet(out, "");
                                // Row fields in order: the block text, the quality, two "-"
                                // placeholders and the source tag.
                                String row = Json.Get(txt, quality, "-", "-", "FILMIX");
                                TORRENTS_URIS.add(out);
                                TORRENTS_ARRAY.add(row);
                                // The adapter is rebuilt after every row, so results appear one by
                                // one; N rows mean N array copies.
                                String[] Torrents_arr = new String[TORRENTS_ARRAY.size()];
                                Torrents_arr = TORRENTS_ARRAY.toArray(Torrents_arr);
                                Torrents adapter = new Torrents(Search.this, Torrents_arr);
                                lst.setAdapter(adapter);

                            }

                        }
                    }
                });
    }

    /**
     * Last search step: switches SERVER to YOHOHO so Parse hands the reply to YOHOHO, builds the
     * search URL from the query and loads it with Ion.
     */
    private void GetY(){
        loading.setContent(R.string.search_on_yohoho);
        Search.SERVER = "YOHOHO";
        try {
            // URLEncoder uses form encoding, so a space becomes a plus sign, e.g. "Big Movie"
            // gives title=Big+Movie; UTF-8 is always supported, so the catch is not expected to
            // run.
            Search.this.URI = "https://4h0y.yohoho.cc/?title=" + URLEncoder.encode(QUERY, "UTF-8");
        } catch (UnsupportedEncodingException ex) {
            ex.printStackTrace();
        }
        // Shown again here because the earlier steps dismiss it before calling GetY.
        loading.show();
        Ion.with(Search.this)
                .load(Search.this.URI)
                .noCache()
                .userAgent(AnyHelper.RNDUserAgent(this))
                .addHeader("Upgrade-Insecure-Requests", "1")
                .addHeader("Referer", "https://4h0y.yohoho.cc/")
                .asString()
                .withResponse()
                .setCallback(new FutureCallback<Response<String>>() {
                    @Override
                    public void onCompleted(Exception e, Response<String> result) {
                        // On an error only a log line is written; YOHOHO then never runs, so the
                        // screen stays open with whatever rows the other sources produced.
                        if (e == null) {
                            Parse(result.getResult());
                        }else {
                            Log.e("eer", e.getMessage() + "/");
                        }
                        // Dismissed on both the success and the error path.
                        loading.dismiss();
                    }
                });
    }
    /**
     * Routes a fetched page by the current SERVER tag; a value matching no case does nothing.
     */
    private void Parse(String res) {
        switch (SERVER) {
            case "RUTOR":
                RUTOR(res);
                break;
            case "TORRENTINO":
                TORRENTINO(res);
                break;
            case "FAST-TORRENT":
                FAST(res);
                break;
            case "YOHOHO":
                YOHOHO(res);
                break;
        }
    }

    /**
     * Reads result rows from the search page, each starting at a downgif download link, until the
     * marker is gone or count rows are read, then shows them and moves on to GetY.
     */
    private void RUTOR(String res) {
        try {
            int count_ = 0;
            while (res.contains("<a class=\"downgif\" href=\"")) {
                // The +25 is the marker length, so the text starts at the link; the +18, +10 and
                // +12 steps below follow the same rule with their own markers.
                res = res.substring(res.indexOf("<a class=\"downgif\" href=\"") + 25);
                String torrent = res.substring(0, res.indexOf("\""));
                res = res.substring(res.indexOf("\""));
                // Relative links get the RUTOR domain in front, e.g. "/x" becomes that domain
                // followed by "/x"; absolute links are kept.
                if (torrent.startsWith("/")) {
                    torrent = String.format("%s%s", Domains.RUTOR(Search.this), torrent);
                }
                // Every row is expected to have a magnet link after its download link; if there is
                // none, indexOf gives -1 and substring throws, and the outer catch then goes on to
                // GetY() with the rows read so far.
                res = res.substring(res.indexOf("magnet:?"));
                String mag = res.substring(0, res.indexOf("\""));
                res = res.substring(res.indexOf("\"") + 1);
                // Combines the download link and the magnet into the single entry stored in
                // TORRENTS_URIS.
                mag = Json.Magnet(torrent, mag);
                // The name is the text after the next closing quote and bracket, up to the next
                // tag.
                res = res.substring(res.indexOf("\">") + 2);
                String name = res.substring(0, res.indexOf("<"));
                res = res.substring(res.indexOf("<") + 12);
                res = res.substring(res.indexOf("<td align=\"right\">") + 18);
                String size = res.substring(0, res.indexOf("<"));
                res = res.substring(res.indexOf("<"));
                // The size keeps a plain space in place of &nbsp;, e.g. "1.4&nbsp;GB" gives "1.4
                // GB"; the two counts below drop it entirely.
                size = size.replace("&nbsp;", " ");
                res = res.substring(res.indexOf("alt=\"S\" />") + 10);
                String source = res.substring(0, res.indexOf("<"));
                res = res.substring(res.indexOf("<"));
                source = source.replace("&nbsp;", "");
                res = res.substring(res.indexOf("class=\"red\">") + 12);
                String seed = res.substring(0, res.indexOf("<"));
                res = res.substring(res.indexOf("<"));
                seed = seed.replace("&nbsp;", "");
                // Row fields in order: name, size, the count after the S icon, the red count, and
                // the source tag.
                String row = Json.Get(name, size, source, seed, "RUTOR");
                TORRENTS_URIS.add(mag);
                TORRENTS_ARRAY.add(row);
                count_++;
                if (count_ == count) {
                    res = "";
                }
            }
            // Reached only when the loop ends normally; after an exception the rows read so far
            // stay in the lists and appear once a later step rebuilds the adapter.
            String[] Torrents_arr = new String[TORRENTS_ARRAY.size()];
            Torrents_arr = TORRENTS_ARRAY.toArray(Torrents_arr);
            Torrents adapter = new Torrents(Search.this, Torrents_arr);
            Search.this.lst.setAdapter(adapter);

            if (TYPE.equals("M")) {
                this.URI = Domains.TORRENTINO(Search.this) + "/search?type=movies&search=" + QUERY;
            } else if (TYPE.equals("S")) {
                this.URI = Domains.TORRENTINO(Search.this) + "/search?type=shows&search=" + QUERY;
            } else {
                Toast.makeText(this, R.string.api_error, Toast.LENGTH_SHORT).show();
                super.finish();
            }
            GetY();
        } catch (Exception e) {
            GetY();
        }
    }

    private void TORRENTINO(String res) {
        if (TORRENTINO_SEARCH) {
            if (!res.contains("Увы, по этому запросу ничего не найдено")) {
                String name = res.substring(res.indexOf("<a target=\"_blank\" href=\"") + 25);
                name = name.substring(0, name.indexOf("\""));
                if (name.startsWith("/")) {
                    name = String.format("%s%s", Domains.TORRENTINO(Search.this), name);
                }
                TORRENTINO_SEARCH = false;
                this.URI = name;
                this.Get();
            } else {
                loading.dismiss();
                Search.SERVER = "YOHOHO";
                try {
                    Search.this.URI = "https://4h0y.yohoho.cc/?title=" + URLEncoder.encode(QUERY, "UTF-8");
                } catch (UnsupportedEncodingException ex) {
                    ex.printStackTrace();
                }
                loading.setContent(R.string.search_on_yohoho);
                GetY();
            }
        } else {
            if (res.contains("<td class=\"column first quality\">")) {
                int c = 0;
                res = res.substring(res.indexOf("<td class=\"column first quality\"><span>") + 20);
                while (res.contains("<td class=\"column first quality\">")) {
                    res = res.substring(res.indexOf("<td class=\"column first quality\">") + 33);
                    res = res.substring(res.indexOf("<span class=\"icon\"></span>") + 26);
                    String qua = res.substring(0, res.indexOf("</"));
                    res = res.substring(res.indexOf("</"));
                    qua = qua.replace("<span class=\"one\">", "");
                    qua = qua.trim();
                    res = res.substring(res.indexOf("<td class=\"column video\">") + 25);
                    String video = res.substring(0, res.indexOf("</"));
                    res = res.substring(res.indexOf("</"));
                    res = res.substring(res.indexOf("<td class=\"column audio\">") + 25);
                    String audio = res.substring(0, res.indexOf("</"));
                    res = res.substring(res.indexOf("</"));
                    String name = QUERY + " | " + qua + " | " + video + " | " + audio;
                    res = res.substring(res.indexOf("<td class=\"column size\">") + 24);
                    String size = res.substring(0, res.indexOf("</"));
                    res = res.substring(res.indexOf("</"));
                    res = res.substring(res.indexOf("<span class=\"seed\">") + 19);
                    String seed = res.substring(0, res.indexOf("</"));
                    res = res.substring(res.indexOf("</"));
                    res = res.substring(res.indexOf("<span class=\"leech\">") + 20);
                    String leech = res.substring(0, res.indexOf("</"));
                    res = res.substring(res.indexOf("</"));
                    res = res.substring(res.indexOf("data-torrent=\"") + 14);
                    String torrent = res.substring(0, res.indexOf("\""));
                    res = res.substring(res.indexOf("\""));
                    res = res.substring(res.indexOf("data-default=\"") + 14);
                    String mag = res.substring(0, res.indexOf("\""));
                    res = res.substring(res.indexOf("\""));
                    String t = Json.Magnet(torrent, mag);
                    TORRENTS_URIS.add(t);
                    String row = Json.Get(name, size, seed, leech, "TORRENTINO");
                    TORRENTS_ARRAY.add(row);
                    c++;
                    if (c == count) {
                        res = "";
                    }
                }
                String[] Torrents_arr = new String[TORRENTS_ARRAY.size()];
                Torrents_arr = TORRENTS_ARRAY.toArray(Torrents_arr);
                Torrents adapter = new Torrents(Search.this, Torrents_arr);
                Search.this.lst.setAdapter(adapter);
                loading.dismiss();
                Search.SERVER = "YOHOHO";
                try {
                    Search.this.URI = "https://4h0y.yohoho.cc/?title=" + URLEncoder.encode(QUERY, "UTF-8");
                } catch (UnsupportedEncodingException ex) {
                    ex.printStackTrace();
                }
                loading.setContent(R.string.search_on_yohoho);
                GetY();
            } else {
                loading.dismiss();
                Search.SERVER = "YOHOHO";
                try {
                    Search.this.URI = "https://4h0y.yohoho.cc/?title=" + URLEncoder.encode(QUERY, "UTF-8");
                } catch (UnsupportedEncodingException ex) {
                    ex.printStackTrace();
                }
                loading.setContent(R.string.search_on_yohoho);
                GetY();
            }
        }
    }

    /**
     * Loads URI with OkHttp in the background and brings every outcome back to the main thread:
     * the page goes to Parse, while a failure or bad status goes to GetY.
     */
    public void Get() {
        loading.show();
        MemoryCache.checkCache(Search.this);
        // URI must already hold the page that matches the current SERVER tag.
        Request r = new Request.Builder().url(Search.this.URI).build();
        // enqueue runs these callbacks on an OkHttp worker thread, so every UI touch below is
        // posted with runOnUiThread.
        client.newCall(r).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call,final IOException e) {
                Search.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // The toast names the current SERVER tag; any exception in this block
                            // is swallowed.
                            Toast.makeText(Search.this, Search.SERVER + ": К сожалению торренты не найдены", Toast.LENGTH_SHORT).show();
                            loading.dismiss();
                            GetY();
                        }catch (Exception ignored){

                        }
                    }
                });

            }

            @Override
            public void onResponse(Call call, final okhttp3.Response response){
                // isSuccessful covers status codes 200 to 299; any other code skips parsing and
                // goes straight to GetY.
                if (response.isSuccessful()) {
                    final String html;
                    try {
                        // The body is read here, off the main thread; string() also closes it, so
                        // only the other branch closes the response itself.
                        html = response.body().string();
                    } catch (IOException e) {
                        // A read error is treated like a network failure, so it also ends in GetY.
                        onFailure(call, e);
                        return;
                    }
                    Search.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // Exceptions from Parse are swallowed here; RUTOR catches its own
                                // and still calls GetY.
                                Parse(html);

                            }catch (Exception ignored){

                            }
                        }
                    });

                } else {
                    // Closed because the body is never read on this path.
                    response.close();
                    Search.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                loading.dismiss();
                                loading.setContent(R.string.search_on_yohoho);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            GetY();
                        }
                    });
                }

            }

        });



    }


    /**
     * Reads the intent extras, resets static state, wires the list click handler and starts the
     * searches; the order matters because Get needs URI, SERVER and loading already set.
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        // The theme is set before super.onCreate and setContentView so the layout is inflated with
        // it; a theme name containing neither word keeps the default one.
        if (ru.talrolor.kino.hd.Helpers.Settings.Theme.GetTheme(this).contains("White")) {
            super.setTheme(R.style.AppTheme);
        } else if (ru.talrolor.kino.hd.Helpers.Settings.Theme.GetTheme(this).contains("Dark")) {
            super.setTheme(R.style.AppDarkTheme_actionBar);
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_torrent);
        // permitAll lets network and disk work run on the main thread.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.torrent_search);
        FILMIX_DOMAIN = Domain.Get(Search.this);
        // FILMIX_ID is static, so it is cleared when the extra is absent; otherwise an id from an
        // earlier search would be reused.
        if (super.getIntent().hasExtra("fid")) {
            FILMIX_ID = super.getIntent().getExtras().getString("fid");
        } else {
            FILMIX_ID = null;
        }
        // Static flags persist across launches, so they are set back to their starting values
        // here.
        Search.FAST_SEARCH = true;
        Search.TORRENTINO_SEARCH = true;
        // Read once per launch and used by every parser as its row cap.
        count = Prefs.Count.Get(this);
        lst = this.findViewById(R.id.torrents_list);
        lst.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // The tapped position indexes the parallel list, since rows and link entries are
                // appended in pairs.
                String txt = Search.this.TORRENTS_URIS.get(i);
                try {
                    JSONObject J = new JSONObject(txt);
                    final String t = J.getString("torrent");
                    final String m = J.getString("magnet");
                    // A magnet field equal to the text "null" offers only the torrent choices:
                    // open it or save it.
                    if (m.equals("null")) {
                        new MaterialDialog.Builder(Search.this)
                                .items(R.array.type_selection_1)
                                .title(R.string.change_variant)
                                .cancelable(true)
                                .itemsCallback(new MaterialDialog.ListCallback() {
                                    @Override
                                    public void onSelection(MaterialDialog materialDialog, View view, int i, CharSequence charSequence) {
                                        switch (i) {
                                            case 0:
                                                Launcher.Torrent(Search.this,t);
                                                break;
                                            case 1:

                                                Random generator = new Random();
                                                int r = generator.nextInt();
                                                // File name from the query with spaces and
                                                // ampersands turned into underscores, the torrent
                                                // host and a random int, e.g. query "Big Movie &
                                                // More", host h and r = -42 give
                                                // "Big_Movie___More_h_[-42].torrent"; r can be
                                                // negative because nextInt spans the whole int
                                                // range.
                                                String fname = QUERY.replace(" ", "_").replace("&", "_") + "_" + Uri.parse(t).getHost() + "_[" + r + "].torrent";
                                                Download.Torrent(t, Search.this,fname);
                                                break;
                                        }
                                    }
                                })
                                .show();
                    } else {
                        // An empty torrent field, as YOHOHO rows have, opens the magnet directly
                        // with no dialog.
                        if (t.length() == 0) {
                            Launcher.Magnet(Search.this,m);
                        } else {
                            // Both fields present: open the torrent, save it, or open the magnet.
                            new MaterialDialog.Builder(Search.this)
                                    .items(R.array.type_selection)
                                    .title(R.string.change_variant)
                                    .cancelable(true)
                                    .itemsCallback(new MaterialDialog.ListCallback() {
                                        @Override
                                        public void onSelection(MaterialDialog materialDialog, View view, int i, CharSequence charSequence) {
                                            switch (i) {
                                                case 0:
                                                    Launcher.Torrent(Search.this,t);
                                                    break;
                                                case 1:

                                                    Random generator = new Random();
                                                    int r = generator.nextInt();
                                                    String fname = QUERY.replace(" ", "_").replace("&", "_") + "_" + Uri.parse(t).getHost() + "_[" + r + "].torrent";
                                                    Download.Torrent(t, Search.this,fname);
                                                    break;
                                                case 2:
                                                    Launcher.Magnet(Search.this, m);
                                                    break;
                                            }
                                        }
                                    })
                                    .show();
                        }
                    }
                } catch (Exception d) {
                }
            }
        });
        TORRENTS_ARRAY = new ArrayList<>();
        TORRENTS_URIS = new ArrayList<>();
        if (super.getIntent().hasExtra("q")) {
            QUERY = super.getIntent().getExtras().getString("q");
        } else {
            Toast.makeText(this, R.string.api_error, Toast.LENGTH_SHORT).show();
            super.finish();
        }
        if (super.getIntent().hasExtra("type")) {
            TYPE = super.getIntent().getExtras().getString("type");
        } else {
            Toast.makeText(this, R.string.api_error, Toast.LENGTH_SHORT).show();
            super.finish();
        }
        getSupportActionBar().setSubtitle(QUERY);
        // The M and S search paths differ only in one number segment; the query is appended as
        // given.
        if (TYPE.equals("M")) {
            this.URI = Domains.RUTOR(Search.this) + "/search/0/0/000/2/" + QUERY;
        } else if (TYPE.equals("S")) {
            this.URI = Domains.RUTOR(Search.this) + "/search/0/4/000/2/" + QUERY;
        } else {
            Toast.makeText(Search.this, R.string.api_error, Toast.LENGTH_SHORT).show();
            super.finish();
        }
        // Tags the first response for RUTOR parsing.
        Search.SERVER = "RUTOR";
        // Non-cancelable with indeterminate progress; it must exist before Get, which shows it.
        loading = new MaterialDialog.Builder(Search.this).cancelable(false).content(R.string.searching_on_rutor).progress(true, 0).progressIndeterminateStyle(true).build();
        // Get, Torrentom and Filmix run independently, so rows from the three sources join the
        // list in the order their replies are parsed.
        Get();
        Torrentom();
        Filmix();
    }

    /**
     * Final parser: reads rows marked by td-btn spans, shows them, closes the progress dialog and
     * ends the screen when no source has produced any row.
     */
    private void YOHOHO(String res){
        int count_ = 0;
        try {
        while (res.contains("<span class=\"td-btn\"")) {
            res = res.substring(res.indexOf("<span class=\"td-btn\""));
            // The magnet runs to the next single quote; the name follows a few characters later
            // and ends at the closing span.
            res = res.substring(res.indexOf("magnet:?"));
            String mag = res.substring(0, res.indexOf("'"));
            res = res.substring(res.indexOf("'") + 4);
            String name = res.substring(0, res.indexOf("</span>"));
            res = res.substring(res.indexOf("</span>"));
            // The +22 is the marker length, so the size starts right after the nowrap style.
            res = res.substring(res.indexOf("white-space: nowrap;\">") + 22);
            String size = res.substring(0, res.indexOf("</div>"));
            res = res.substring(res.indexOf("</div>"));
            // No torrent address here; the empty torrent field makes a tap open the magnet
            // directly.
            String torrent = "";
            size = size.replace("&nbsp;", " ");
            String t = Json.Magnet(torrent, mag);
            TORRENTS_URIS.add(t);
            // Row fields in order: name, size, two "-" placeholders and the source tag.
            String row = Json.Get(name, size, "-", "-", "YOHOHO");
            TORRENTS_ARRAY.add(row);
            count_++;
            if (count_ == count) {
                res = "";
            }
        }
            String[] Torrents_arr = new String[TORRENTS_ARRAY.size()];
            Torrents_arr = TORRENTS_ARRAY.toArray(Torrents_arr);
            Torrents adapter = new Torrents(Search.this, Torrents_arr);
            Search.this.lst.setAdapter(adapter);
        }catch (Exception e){
            Log.e("ex", e.getMessage() + "/");
        }
        loading.dismiss();
        // Counts rows from every source added so far, not only this one; with none, a toast is
        // shown and the screen closes.
        if(TORRENTS_ARRAY.size()<1){
            Toast.makeText(Search.this,R.string.torrents_not_found,Toast.LENGTH_SHORT).show();
            super.finish();
        }
    }

    private void Underverse() {
        String q = "";
        try {
            q = URLEncoder.encode("Форсаж", "windows-1251");
        } catch (UnsupportedEncodingException ignored) {
        }
        Log.e("q", q);
        Ion.with(Search.this)
                .load("POST", String.format(UNDERVERSE_API, UNDERVERSE_DOMAIN))
                .noCache()
                .userAgent(AnyHelper.RNDUserAgent(this))
                .addHeader("Content-Type", "text/plain; charset=windows-1251")
                .setBodyParameter("max", "1")
                .setBodyParameter("to", "1")
                .setBodyParameter("nm", "Форсаж 6")
                .asString()
                .withResponse()
                .setCallback(new FutureCallback<Response<String>>() {
                    @Override
                    public void onCompleted(Exception e, Response<String> result) {
                        if (e==null) {
                            String html = result.getResult();
                            html = html.substring(html.indexOf("<a class=\"genmed\" href=\""));
                            Log.e("underverse", html);
                        }
                    }
                });
    }

    /**
     * Two-stage lookup: the quick-search reply gives the link of the first match, and that page is
     * then fetched and scraped for torrent rows.
     */
    private void Torrentom() {
        Ion.with(Search.this)
                .load(String.format(TORRENTOM_API, TORRENTOM_DOMAIN, new Random().nextInt(999999999), Uri.encode(QUERY)))
                .noCache()
                .asString()
                .withResponse()
                .setCallback(new FutureCallback<Response<String>>() {
                    @Override
                    public void onCompleted(Exception e, Response<String> result) {
                        if (e == null) {
                            String html = result.getResult();
                            try {
                                int p = html.indexOf("<td><a href=\"");
                                // A match at index 0 is handled the same as no match and logged as
                                // not found.
                                if (p > 0) {
                                    // The +13 is the marker length, so the link starts right after
                                    // the opening quote.
                                    html = html.substring(p + 13);
                                    String link = html.substring(0, html.indexOf("\">"));
                                    if (link.startsWith("/")) {
                                        link = String.format("%s%s", TORRENTOM_DOMAIN, link);
                                    }
                                    Ion.with(Search.this)
                                            .load(link)
                                            .noCache()
                                            .asString()
                                            .withResponse()
                                            .setCallback(new FutureCallback<Response<String>>() {
                                                @Override
                                                public void onCompleted(Exception e, Response<String> result) {
                                                    if (e == null) {
                                                        String html = result.getResult();
                                                        int c = 0;
                                                        try {
                                                        // Each pass reads one row: name cell, date, size,
                                                        // magnet and a download path, stopping at the cap or
                                                        // when a marker is missing.
                                                        while (html.contains("<td width=\"200\">")) {
                                                            html = html.substring(html.indexOf("<td width=\"200\">") + 16);
                                                            String a = html.substring(0, html.indexOf("</td>"));
                                                            html = html.substring(html.indexOf("</td>") + 5).trim();

                                                            // The <br/> tags are removed first, then
                                                            // Html.fromHtml strips any remaining tags and turns
                                                            // entities into plain text.
                                                            String name = Html.fromHtml(a.replace("<br/>", "")).toString();
                                                            // The date starts at a fixed offset into the text
                                                            // after the trimmed name cell and ends at the next
                                                            // closing cell.
                                                            String date = html.substring(19, html.indexOf("</td>")).trim();
                                                            html = html.substring(html.indexOf("</td>"));
                                                            html = html.substring(html.indexOf("<td data-sort-value=\"") + 21);
                                                            html = html.substring(html.indexOf("\">") + 2);
                                                            String size = html.substring(0, html.indexOf("</td>"));
                                                            html = html.substring(html.indexOf("</td>"));
                                                            html = html.substring(html.indexOf("magnet:?"));
                                                            String magnet = html.substring(0, html.indexOf("\""));
                                                            html = html.substring(html.indexOf("\""));
                                                            // The download path starts at /downloadt.php, runs
                                                            // to the next quote and is later prefixed with the
                                                            // domain.
                                                            html = html.substring(html.indexOf("/downloadt.php"));
                                                            String onion = html.substring(0, html.indexOf("\""));

                                                            c++;
                                                            // At the cap html is cleared to end the loop, but
                                                            // the current row is still added below.
                                                            if (c == count) {
                                                                html = "";
                                                            } else {
                                                                html = html.substring(html.indexOf("\""));
                                                            }

                                                            // Shown as name and date joined by " | ".
                                                            String title = name + " | " + date;
                                                            String links = String.format("%s%s", TORRENTOM_DOMAIN, onion);
                                                            // Both the torrent link and the magnet are set, so a
                                                            // tap offers all three choices.
                                                            links = Json.Magnet(links, magnet);

                                                            String row = Json.Get(title, size, "-", "-", "TORRENTOM");
                                                            TORRENTS_URIS.add(links);
                                                            TORRENTS_ARRAY.add(row);
                                                            // Rebuilt after each row, so rows show up as they
                                                            // are read.
                                                            String[] Torrents_arr = new String[TORRENTS_ARRAY.size()];
                                                            Torrents_arr = TORRENTS_ARRAY.toArray(Torrents_arr);
                                                            Torrents adapter = new Torrents(Search.this, Torrents_arr);
                                                            lst.setAdapter(adapter);

                                                        }
                                                        } catch (Exception ignored) {
                                                        }


                                                    }
                                                }
                                            });


                                } else {
                                    Log.e("torrentom_search", "not_found");
                                }
                            } catch (Exception ignored) {

                            }
                        } else {
                            // A network error is only logged; no row and no toast result.
                            Log.e("torrentom_net_error", e.getMessage() + "/");
                        }
                    }
                });
    }
    /**
     * Inflates the search_torrent menu; its settings item is handled in onOptionsItemSelected.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.search_torrent, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Opens the Settings screen with THEME as its theme extra; any other item, such as home,
        // falls through to the default handling.
        if (item.getItemId() == R.id.go_to_settings) {
            Intent settings = new Intent(Search.this, ru.veldetra.lib.torrents.gui.Settings.class);
            settings.putExtra("theme", THEME);
            startActivity(settings);
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onSupportNavigateUp() {
        super.onBackPressed();
        return true;
    }

}
