/*
 * Shows a paged catalog of articles scraped from the site's HTML, in either a grid or a list. It
 * also provides login, sorting, genre filters, a navigation drawer and an unread-notification
 * badge. Category, sort and genre choices reset the shared static paging state (BASE_URL,
 * ROOT_URL, PAGE, preLast, isNew, ITEMS_ARRAY, ITEMS_URI) and call Get. Get POSTs to BASE_URL and
 * hands the HTML to Parse, which fills the parallel item lists and rebinds both adapters.
 * Scrolling to the end of either view advances PAGE and calls Get again with a "/page/N/" URL,
 * while NEXT blocks a second request until the first completes. Login and the notification fetch
 * store cookie values and a count in Settings and fields that the options menu reads on every
 * invalidation.
 */
package com.pellato.filmix.Views;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.os.StrictMode;
import android.support.annotation.NonNull;
import android.support.design.widget.NavigationView;
import android.support.design.widget.Snackbar;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.fedorvlasov.lazylist.MemoryCache;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.pellato.filmix.Adapters.ItemsGrid;
import com.pellato.filmix.Adapters.ItemsMain;
import com.pellato.filmix.Background.Messages;
import com.pellato.filmix.Helpers.Auth;
import com.pellato.filmix.Helpers.Display;
import com.pellato.filmix.Helpers.Domain;
import com.pellato.filmix.Helpers.IonReset;
import com.pellato.filmix.Helpers.WebLauncher;
import com.pellato.filmix.Notification.Alarm;
import com.pellato.filmix.Views.Sync.Notifications;
import com.pellato.filmix.Widgets.CountDrawable;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;

import java.io.IOException;
import java.util.ArrayList;

import net.pellato.Views.new_favs;
import net.pellato.Views.new_settings;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.json.JSONObject;

import ru.talrolor.kino.hd.Extensions.Plugins;
import ru.talrolor.kino.hd.Helpers.AnyHelper;
import ru.talrolor.kino.hd.Helpers.Settings;
import ru.talrolor.kino.hd.Helpers.Sql;
import ru.talrolor.kino.hd.Helpers.Storage;
import ru.talrolor.kino.hd.Helpers.Updater;
import ru.talrolor.kino.hd.R;
import ru.talrolor.kino.hd.Views.Donate;

public class FilmixMain extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {
    /**
     * Index of the action-bar spinner entry, 0 to 6; values 1, 2 and 3 are the categories that
     * offer a genre dialog.
     */
    private int CATEGORY;
    /**
     * Filled in onCreate from the package versionName and used for the "updated to" dialog title;
     * it keeps its previous value if the package lookup throws.
     */
    private static String APP_VERSION = "";
    /**
     * Listing URL of the current category or genre without a page suffix; every "/page/N/" URL is
     * built from it, and Sort restarts from it.
     */
    private static String ROOT_URL;
    /**
     * Set by the first back press and cleared by a delayed runnable 2000 ms later, so only a
     * second press inside that window exits.
     */
    boolean doubleBackToExitPressedOnce = false;
    /**
     * URL that Get actually requests: equal to ROOT_URL for page 1, and ROOT_URL + "/page/N/" for
     * later pages.
     */
    private static String BASE_URL;
    /**
     * True when Parse must start new item lists and leave the scroll position at the top; false
     * when a fetched page is appended and the position is restored.
     */
    private static boolean isNew;
    /**
     * Page number of the last requested page; reset to 1 on each new listing and incremented by
     * the scroll listeners.
     */
    private static int PAGE = 1;
    /**
     * Cleared by Get and set again in its callback, so the scroll listeners start at most one page
     * request at a time.
     */
    private static boolean NEXT = true;
    /**
     * The lastItem count that last triggered a page load; a repeated onScroll at the same end
     * position is ignored until the list grows.
     */
    private static int preLast;
    GridView grd;
    /**
     * Raw HTML of each parsed article, in display order; both adapters are built from this list.
     */
    private static ArrayList<String> ITEMS_ARRAY;
    /**
     * Article URL at the same index as its HTML in ITEMS_ARRAY, so the click listeners can turn a
     * view position into the URL passed as extra "u".
     */
    private static ArrayList<String> ITEMS_URI;
    ListView lst;
    LinearLayout items_loading;
    RelativeLayout error;
    /**
     * True while CATEGORY is 1, 2 or 3; the menu callbacks use it to show or hide the genres item.
     */
    private boolean GENRES;
    private FirebaseAnalytics mFirebaseAnalytics;
    RelativeLayout items_error_1;
    // Начало уведомлений
    private static final String NOTIFICATIONS_API = "%s/api/notifications/get";
    /**
     * Unread count kept as the text received from the server and drawn into the notification badge
     * by onPrepareOptionsMenu; it stays "0" until a fetch succeeds.
     */
    private String NOTIFICATIONS_COUNT = "0";
    private OkHttpClient client = new OkHttpClient();
    //Начало методов

    private void Auth(String login, String password){
        // Non-cancelable progress dialog that blocks input until the login callback dismisses it,
        // on success or failure.
        final MaterialDialog regdialog = new MaterialDialog.Builder(this)
                .progress(true, 0)
                .progressIndeterminateStyle(true)
                .cancelable(false)
                .content(R.string.authenticating)
                .show();
        IonReset.RemoveCookies(this);
        // Sends the credentials as a form POST to the site's AJAX login endpoint with XHR-style
        // headers and a random user agent; the response body and headers both come back to the
        // callback.
        Ion.with(FilmixMain.this)
                .load("POST", String.format("%s/engine/ajax/user_auth.php", Domain.Get(this)))
                .noCache()
                .addHeader("Accept", "*/*")
                .addHeader("Content-Type", "application/x-www-form-urlencoded")
                .addHeader("Origin", Domain.Get(this))
                .addHeader("Referer", String.format("%s/", Domain.Get(this)))
                .addHeader("User-Agent", AnyHelper.RNDUserAgent(FilmixMain.this))
                .addHeader("X-Requested-With", "XMLHttpRequest")
                .setBodyParameter("login_name", login)
                .setBodyParameter("login_password", password)
                .setBodyParameter("login_not_save", "1")
                .setBodyParameter("login", "submit")
                .asString()
                .withResponse()
                .setCallback(new FutureCallback<Response<String>>() {
                    @Override
                    public void onCompleted(Exception e, Response<String> result) {
                        // Built once up front so every failure branch below shows the same
                        // auth_error message.
                        Snackbar snackbar = Snackbar.make(findViewById(R.id.filmix_main_page), R.string.auth_error, Snackbar.LENGTH_SHORT);


                        regdialog.dismiss();
                        // A non-null exception means the request itself failed, so no body or
                        // headers are inspected.
                        if(e==null){
                            // Any body other than AUTH_OK leaves settings untouched and shows
                            // the snackbar.
                            if(result.getResult().equals("AUTH_OK")){
                                try {
                                    // The cookies are found by plain text search in the string
                                    // form of the response header multimap.
                                    String h = result.getHeaders().getHeaders().toString();
                                    try{
                                        // Worked example: if h contains "...dle_user_id=42;
                                        // path=/..." the stored value is "dle_user_id=42", with
                                        // the cookie name and '=' kept. A match at index 0 counts
                                        // as absent, like -1.
                                        int dle_user_id_pos = h.indexOf("dle_user_id=");
                                        if(dle_user_id_pos > 0){
                                            String cookie = h.substring(dle_user_id_pos);
                                            // When no ';' follows the match, indexOf returns -1
                                            // and substring throws; the catch below shows the
                                            // error snackbar, and the later cookie lookups still
                                            // run.
                                            cookie = cookie.substring(0, cookie.indexOf(";"));
                                            Settings.USER_LOGIN.set(FilmixMain.this, cookie);
                                        }
                                    } catch (Exception ex){
                                        snackbar.show();
                                    }
                                    try{
                                        int dle_pass_pos = h.indexOf("dle_password=");
                                        if(dle_pass_pos > 0){
                                            String cookie = h.substring(dle_pass_pos);
                                            cookie = cookie.substring(0, cookie.indexOf(";"));
                                            Settings.USER_PASS.set(FilmixMain.this, cookie);
                                        }
                                    } catch (Exception ex) {
                                        snackbar.show();
                                    }
                                    try{
                                        // Only the dle_hash cookie marks the login as successful:
                                        // it sets HAS_USER and USER_NAME, redraws the menu with
                                        // the user name and bell icon, and starts the unread-count
                                        // fetch. This happens even if the id or password cookie
                                        // was not found.
                                        int dle_hash_pos = h.indexOf("dle_hash=");
                                        if(dle_hash_pos > 0){
                                            String cookie = h.substring(dle_hash_pos);
                                            cookie = cookie.substring(0, cookie.indexOf(";"));
                                            Settings.USER_HASH.set(FilmixMain.this, cookie);
                                            Toast.makeText(FilmixMain.this, R.string.auth_success, Toast.LENGTH_SHORT).show();
                                            Settings.HAS_USER.set(FilmixMain.this, true);
                                            Settings.USER_NAME.set(FilmixMain.this, login);
                                            FilmixMain.this.invalidateOptionsMenu();
                                            FilmixMain.this.Notifications();
                                        }
                                    } catch (Exception ex ) {
                                        snackbar.show();
                                    }
                                } catch (Exception ex){
                                    // Reached if reading the result or its headers throws outside
                                    // the per-cookie blocks.
                                    Log.e("auth_ex", String.format("cookies_getting_error_in_auth: %s", ex.getMessage()));
                                    snackbar.show();
                                }
                            } else {
                                snackbar.show();
                            }
                        } else {
                            snackbar.show();
                            Log.e("auth_net_error", String.format("%s / err_from_else", e.getMessage()));
                        }
                    }
                });
    }

    /**
     * A signed-in user goes to the account screen; everyone else gets the login dialog.
     */
    private void AuthCheck(){
        if(Settings.HAS_USER.get(this)){
            startActivity(new Intent(this, Account.class));
        } else {
            Login();
        }
    }

    // Начало получения данных о страничке
    private void Get() {
        // No next page is asked for while this page is loading.
        NEXT = false;
        // The stored sort key is sent as-is; "title" sorts ascending and every other key sorts
        // descending.
        String sorting = Settings.DEFAULT_NEW_SORTING.get(this);
        String direction;
        if(sorting.equals("title")) { direction = "asc"; } else { direction = "desc"; }
        String newtype;
        String typedir;
        // The main-page parameter names are used only when BASE_URL is exactly the domain, which
        // is page 1 of category 0; page 2 there is domain + "/page/2/" and gets the category
        // names.
        if(FilmixMain.BASE_URL.equals(Domain.Get(this))){
            newtype = "dle_sort_main";
            typedir = "dle_direction_main";
        } else {
            newtype = "dle_sort_cat";
            typedir = "dle_direction_cat";
        }
        // The sort choice is sent as POST form fields to the listing URL itself, and the returned
        // page HTML is what gets parsed.
        Ion.with(this)
                .load("POST", FilmixMain.BASE_URL)
                .userAgent(AnyHelper.RNDUserAgent(this))
                .setBodyParameter("dlenewssortby", Settings.DEFAULT_NEW_SORTING.get(this))
                .setBodyParameter("dledirection", direction)
                .setBodyParameter("set_new_sort", newtype)
                .setBodyParameter("set_direction_sort", typedir)
                .asString()
                .withResponse()
                .setCallback(new FutureCallback<Response<String>>() {
                    @Override
                    public void onCompleted(Exception e, Response<String> result) {
                        // The loader is hidden and paging re-enabled on both success and failure.
                        // On failure the error view is shown, and its retry button calls
                        // on_update_clicked.
                        items_loading.setVisibility(View.GONE);
                        NEXT = true;
                        if(e==null) {
                            Parse(result.getResult());
                            error.setVisibility(View.GONE);
                        } else {
                            error.setVisibility(View.VISIBLE);
                        }
                    }
                });
    }

    private void Login(){
        // Custom view with login and password fields, read when the positive button is pressed.
        View dialogView =  getLayoutInflater().inflate(R.layout.dialog_login, null);
        final EditText login = dialogView.findViewById(R.id.d_login);
        final EditText pass = dialogView.findViewById(R.id.d_pass);
        new MaterialDialog.Builder(this)
                .customView(dialogView, true)
                .title(R.string.authenticate_title)
                .positiveText(R.string.login)
                .negativeText(R.string.registration)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        RelativeLayout r_layout = findViewById(R.id.filmix_main_page);
                        String F_LOGIN = login.getText().toString();
                        String F_PASS = pass.getText().toString();
                        // Rules checked before any request: a login of 3 to 60 characters and a
                        // password of at least 4. For example, "ab" with any password shows the
                        // login error and Auth is not called.
                        boolean loginTooShort = F_LOGIN.length() < 3;
                        boolean loginTooLong = F_LOGIN.length() > 60;
                        if(loginTooShort | loginTooLong){
                            Snackbar.make(r_layout, getString(R.string.r_login_error_1), Snackbar.LENGTH_SHORT).show();
                        } else if(F_PASS.length() < 4) {
                            Snackbar.make(r_layout, R.string.r_pass_error_1, Snackbar.LENGTH_SHORT).show();
                        } else {
                            Auth(F_LOGIN, F_PASS);
                        }
                    }
                })
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        // The negative button opens the registration page of the current domain in
                        // a browser instead of signing up inside the app.
                        WebLauncher.Open(FilmixMain.this, String.format("%s/register", Domain.Get(FilmixMain.this)));
                    }
                }).build().show();
    }

    private void Notifications(){
        // Runs only for a signed-in user, so the site's cookies from Auth.GetCookies are available
        // to the request.
        if(Settings.HAS_USER.get(this)){
            RequestBody body = new FormBody.Builder()
                    .add("page", "1")
                    .build();
            // OkHttp's builder keeps the last body set, so the form body from post(body) replaces
            // the empty body from method(...), and "page=1" is what gets sent.
            Request notif_req = new Request.Builder()
                    .url(String.format(FilmixMain.NOTIFICATIONS_API, Domain.Get(this)))
                    .addHeader("Cookie", Auth.GetCookies(this))
                    .addHeader("User-Agent", AnyHelper.RNDUserAgent(this))
                    .addHeader("X-Requested-With", "XMLHttpRequest")
                    .method("POST", RequestBody.create(null, new byte[0]))
                    .post(body)
                    .build();
            // enqueue runs the request off the main thread, and both callbacks run on an OkHttp
            // worker thread.
            client.newCall(notif_req).enqueue(new okhttp3.Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    Log.e("notify_err", "msg / " + e.getMessage());
                }

                @Override
                public void onResponse(Call call, final okhttp3.Response response) {
                    if(response.isSuccessful()){
                        try{
                            // Expects JSON of the form {"message":{"unreaded":...}}. A missing
                            // "message" object or a body that is not JSON throws and is only
                            // logged, which leaves the previous count.
                            JSONObject object = new JSONObject(response.body().string());
                            object = object.getJSONObject("message");
                            if(object.has("unreaded")){
                                // The count is stored as text, and the menu is invalidated so
                                // onPrepareOptionsMenu passes it to setCount.
                                FilmixMain.this.NOTIFICATIONS_COUNT = object.getString("unreaded");
                                FilmixMain.this.invalidateOptionsMenu();
                            }
                        } catch (Exception ex) {
                            Log.e("notify_err", "msg / " + ex.getMessage());
                        }
                    } else {
                        // A non-2xx response is closed without reading its body.
                        response.close();
                        Log.e("notify_err", "network");
                    }
                }
            });
        }
    }

    /**
     * Splits the page HTML into article blocks. Example: for h = "..<article
     * class=A>X</article><article class=B>Y</article>", the first pass takes cur = "<article
     * class=A>X" and leaves h = "</article><article class=B>Y</article>", so the next pass finds
     * B. A missing "</article>" makes substring throw, which aborts Parse before any adapter is
     * set.
     */
    private void Parse(String h) {
        try {
            String article;
            String cur;
            String parsed_url;
            // A new listing starts empty lists; otherwise the page is appended to the items
            // already shown.
            if(isNew){
                ITEMS_ARRAY = new ArrayList<String>();
                ITEMS_URI = new ArrayList<String>();
            }
            while(h.contains("<article c")){
                article = h.substring(h.indexOf("<article c"));
                int div = article.indexOf("</article>");
                h = article.substring(div);
                cur = article.substring(0, div);
                // The URL starts right after the 21-character marker itemprop="url" href=" and
                // runs to the next double quote.
                parsed_url = cur.substring(cur.indexOf("itemprop=\"url\" href=\"")+21);
                parsed_url = parsed_url.substring(0, parsed_url.indexOf("\""));
                // With the CAMRIP setting on, articles whose HTML contains a CAM quality div are
                // dropped from both lists together, so the indexes stay aligned.
                if(Settings.CAMRIP_SETTINGS.get(this)){
                    if(!cur.contains("<div class=\"quality\">CAM")){
                        ITEMS_ARRAY.add(cur);
                        ITEMS_URI.add(parsed_url);
                    }
                } else {
                    ITEMS_ARRAY.add(cur);
                    ITEMS_URI.add(parsed_url);
                }
            }
            // Both adapters are rebuilt from the whole accumulated list on every page, so the grid
            // and list always hold the same items.
            String[] items = ITEMS_ARRAY.toArray(new String[ITEMS_ARRAY.size()]);
            // Scroll states are saved before the adapters are replaced and restored only for
            // appended pages, so the view stays where the user was instead of jumping to the top.
            Parcelable listState = lst.onSaveInstanceState();
            Parcelable gridState = grd.onSaveInstanceState();

            ItemsGrid gridAdapter = new ItemsGrid(this, items);
            ItemsMain listAdapter = new ItemsMain(this, items);
            grd.setAdapter(gridAdapter);
            lst.setAdapter(listAdapter);

            if (!isNew) {
                lst.onRestoreInstanceState(listState);
                grd.onRestoreInstanceState(gridState);
            }
        } catch (Exception e) {
            Log.e("err", e.getMessage()+"/");
        }
    }

    /**
     * Restarts the current category or genre from page 1 with the newly stored sort key. ROOT_URL
     * is kept, so only the ordering changes.
     */
    private void Sort(){
        isNew = true;
        PAGE = 1;
        preLast = 0;
        ITEMS_ARRAY = new ArrayList<String>();
        ITEMS_URI = new ArrayList<String>();
        BASE_URL = ROOT_URL;
        Get();
    }

    private void on_about_click() {
        Intent intent = new Intent(this, About.class);
        startActivity(intent);
    }

    @Override
    public void onBackPressed() {
        // An open drawer is closed first and never counts toward exiting.
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            // Within 2000 ms of a back press, the next one exits; a lone press only shows the exit
            // hint. The flag is set and its reset scheduled on both paths.
            if (doubleBackToExitPressedOnce) {
                super.onBackPressed();
            } else {
                RelativeLayout r_layout = findViewById(R.id.filmix_main_page);
                Snackbar.make(r_layout, R.string.main_exit_toast, Snackbar.LENGTH_SHORT).show();
            }
            this.doubleBackToExitPressedOnce = true;
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    doubleBackToExitPressedOnce = false;
                }
            }, 2000);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme has to be applied before super.onCreate and setContentView to affect the
        // inflated views. A theme name with neither "White" nor "Dark" keeps the manifest theme.
        if (Settings.Theme.GetTheme(this).contains("White")) {
            setTheme(R.style.AppTheme_NoActionBar);
        } else if (Settings.Theme.GetTheme(this).contains("Dark")) {
            setTheme(R.style.AppDarkTheme_NoActionBar);
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_filmix_main);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);



        // The proxy state is reset to off on every launch of this screen.
        Settings.PROXY_STATE.set(this, false);
        if (Settings.NOTIFICATIONS_STATE.get(this)) Alarm.Start(this);
        Messages.Show(this);


        // Only the stored default index is read here; the first page load is requested through the
        // spinner listener once this index is selected at the end of onCreate.
        CATEGORY = Settings.DEFAULT_TOPBAR_PAGE.get(this);
        // The static paging fields outlive the activity, so they are reset here before any listing
        // is shown.
        isNew = false;
        ITEMS_URI = new ArrayList<String>();
        ITEMS_ARRAY = new ArrayList<String>();
        PAGE = 1;
        GENRES = false;
        items_loading = findViewById(R.id.new_items_loading);
        error = findViewById(R.id.error_page);
        // Fresco is initialized before the adapters that show images are created.
        Fresco.initialize(this);

        // Permits all operations on this thread, so StrictMode does not flag disk or network
        // access on the main thread.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);


        Updater.Update.Run(this);
        try {
            APP_VERSION = this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionName;
        } catch (Exception e) {

        }

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        // After an update, shows the whats_new list once, then stores the version with dots
        // removed, e.g. "2.1.5" becomes "215".
        if (Settings.Version.isNew(this)) {
            new MaterialDialog.Builder(this)
                    .title(String.format(getString(R.string.updated_to), APP_VERSION))
                    .items(R.array.whats_new)
                    .neutralText(R.string.ok_button)
                    .show();
            Settings.Version.Set(this, APP_VERSION.replace(".", ""));
        }
        //Grid Element
        grd = findViewById(R.id.grid_items_view);
        grd.setDrawSelectorOnTop(true);
        // The position indexes ITEMS_URI; an out-of-range position is swallowed and nothing opens.
        grd.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                try {
                    String url = ITEMS_URI.get(i);
                    Intent intent = new Intent(FilmixMain.this, ProfileFilmix.class);
                    intent.putExtra("u", url);
                    startActivity(intent);
                } catch (Exception ex) {

                }
            }
        });
        grd.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                switch (view.getId()) {
                    case R.id.grid_items_view:

                        final int lastItem = firstVisibleItem + visibleItemCount;

                        if (lastItem == totalItemCount) {
                            if (preLast != lastItem) {
                                if (NEXT) {
                                    isNew = false;
                                    items_loading.setVisibility(View.VISIBLE);
                                    PAGE = PAGE + 1;
                                    BASE_URL = ROOT_URL + "/page/" + PAGE + "/";
                                    preLast = lastItem;
                                    Get();
                                }
                            }
                        }
                        break;
                }
            }
        });


        lst = findViewById(R.id.new_main_items_list);
        lst.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                try {
                    String url = ITEMS_URI.get(i);
                    Intent intent = new Intent(FilmixMain.this, ProfileFilmix.class);
                    intent.putExtra("u", url);
                    startActivity(intent);
                }
                catch (Exception e){
                    e.printStackTrace();
                }
            }
        });
        lst.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                switch (view.getId()) {
                    case R.id.new_main_items_list:
                        final int lastItem = firstVisibleItem + visibleItemCount;

                        if (lastItem == totalItemCount) {
                            if (preLast != lastItem) {
                                if (NEXT) {
                                    isNew = false;
                                    items_loading.setVisibility(View.VISIBLE);
                                    PAGE = PAGE + 1;
                                    BASE_URL = ROOT_URL + "/page/" + PAGE + "/";
                                    preLast = lastItem;
                                    Get();
                                }
                            }
                        }
                        break;
                }
            }
        });


        // Shows one of the two views from the stored type; any other stored value leaves both as
        // the layout defines them.
        switch (Settings.DEFAULT_NEW_LIST_TYPE.get(this)){
            case "Список": grd.setVisibility(View.GONE); lst.setVisibility(View.VISIBLE); break;
            case "Сетка": grd.setVisibility(View.VISIBLE); lst.setVisibility(View.GONE); break;
        }


        /** Элемент интерфейса - NavigationView */
        DrawerLayout  drawer = findViewById(R.id.drawer_layout);
        // The toggle links the toolbar's hamburger icon to the drawer and syncs its state with
        // whether the drawer is open.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close );
        drawer.addDrawerListener(toggle);
        toggle.syncState();

        final NavigationView navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        // The donate entry is hidden when the DonateBtn setting is true.
        if (Settings.DonateBtn.get(this)) {
            navigationView.getMenu().findItem(R.id.donate).setVisible(false);
        }

        ArrayAdapter<String> list = new ArrayAdapter<String>(this, R.layout.spinner_item, getResources().getStringArray(R.array.filmix_topbar_items));
        list.setDropDownViewResource(R.layout.spinner_dropdown_item);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        // The spinner replaces the title, and each selection reloads the catalog.
        getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
        getSupportActionBar().setListNavigationCallbacks(list, new ActionBar.OnNavigationListener() {

            @Override
            public boolean onNavigationItemSelected(int itemPosition, long itemId) {
                // Categories 1 to 3 turn on the genres action and redraw the menu. A position
                // above 6 keeps the previous URLs but still resets and reloads.
                CATEGORY = itemPosition;
                if (CATEGORY == 1 | CATEGORY == 2 | CATEGORY == 3) {
                    GENRES = true;
                    FilmixMain.this.invalidateOptionsMenu();
                } else {
                    GENRES = false;
                    FilmixMain.this.invalidateOptionsMenu();
                }
                switch (CATEGORY) {
                    case 0:
                        BASE_URL = Domain.Get(FilmixMain.this);
                        ROOT_URL = BASE_URL;
                        break;
                    case 1:
                        BASE_URL = String.format("%s/films", Domain.Get(FilmixMain.this));
                        ROOT_URL = BASE_URL;
                        break;
                    case 2:
                        BASE_URL = String.format("%s/serialy", Domain.Get(FilmixMain.this));
                        ROOT_URL = BASE_URL;
                        break;
                    case 3:
                        BASE_URL = String.format("%s/multfilmy", Domain.Get(FilmixMain.this));
                        ROOT_URL = BASE_URL;
                        break;
                    case 4:
                        BASE_URL = String.format("%s/anime/s14", Domain.Get(FilmixMain.this));
                        ROOT_URL = BASE_URL;
                        break;
                    case 5:
                        BASE_URL = String.format("%s/tv/s7", Domain.Get(FilmixMain.this));
                        ROOT_URL = BASE_URL;
                        break;
                    case 6:
                        BASE_URL = String.format("%s/films/q4", Domain.Get(FilmixMain.this));
                        ROOT_URL = BASE_URL;
                        break;
                }
                // The drawer item at the same index is checked, so the first drawer menu items
                // must follow the spinner order.
                navigationView.getMenu().getItem(CATEGORY).setChecked(true);
                // Same reset as Sort and the genre dialogs: page 1, preLast 0 and new lists, so
                // the next Parse starts fresh.
                isNew = true;
                PAGE = 1;
                preLast = 0;
                ITEMS_ARRAY = new ArrayList<String>();
                ITEMS_URI = new ArrayList<String>();
                Get();
                return false;
            }

        });
        // Selecting the stored index goes through the listener above, which issues the first Get.
        getSupportActionBar().setSelectedNavigationItem(CATEGORY);


        // The "last" entry stays disabled while the stored last item is shorter than 3 characters.
        if (Sql.Profile.LastItem.get().length() < 3){
            navigationView.getMenu().findItem(R.id.last).setEnabled(false);
        }


        Storage.haveStoragePermission(this);
        Domain.Check(this);
    }

    //добавление эелементов навигации в ToolBar
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Checks the sort entry that matches the stored key; an unknown key leaves none checked.
        getMenuInflater().inflate(R.menu.filmix_main, menu);
        switch (Settings.DEFAULT_NEW_SORTING.get(this)){
            case "title": menu.findItem(R.id.menu_sorting_abc).setChecked(true); break;
            case "date": menu.findItem(R.id.menu_sorting_date).setChecked(true); break;
            case "news_read": menu.findItem(R.id.menu_sorting_views).setChecked(true); break;
            case "rating": menu.findItem(R.id.menu_sorting_rating).setChecked(true); break;
            case "comm_num": menu.findItem(R.id.menu_sorting_comments).setChecked(true); break;
            case "year": menu.findItem(R.id.menu_sorting_year).setChecked(true); break;
        }
        if (GENRES) {
            menu.findItem(R.id.filmix_genres).setVisible(true);
        } else{
            menu.findItem(R.id.filmix_genres).setVisible(false);
        }
        if(Settings.HAS_USER.get(this)){
            menu.findItem(R.id.ic_notification).setVisible(true);
        } else {
            menu.findItem(R.id.ic_notification).setVisible(false);
        }
        return true;
    }

    //Обработка бокового меню
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();
        switch (id){
            // The favourites, next and history entries open the same screen, with "i" set to 0, 1
            // or 2 and "t" carrying the title.
            case R.id.favs: {
                Intent favouritesIntent = new Intent(FilmixMain.this, new_favs.class);
                favouritesIntent.putExtra("i", 0);
                favouritesIntent.putExtra("t", getResources().getString(R.string.f_my_favs));
                startActivity(favouritesIntent);
                break;
            }
            case R.id.next: {
                Intent intent = new Intent(FilmixMain.this, new_favs.class);
                intent.putExtra("i", 1);
                intent.putExtra("t", getResources().getString(R.string.next_films));
                startActivity(intent);
                break;
            }
            case R.id.history:{
                Intent historyIntent = new Intent(FilmixMain.this, new_favs.class);
                historyIntent.putExtra("i", 2);
                historyIntent.putExtra("t", getResources().getString(R.string.viewed));
                startActivity(historyIntent);
                break;
            }
            case R.id.settings:{
                startActivity(new Intent(this, new_settings.class));
                break;
            }
            case R.id.about_app:{
                on_about_click();
                break;
            }
            case R.id.last: {
                Intent lastIntent = new Intent(this, ProfileFilmix.class);
                lastIntent.putExtra("u", Sql.Profile.LastItem.get());
                startActivity(lastIntent);
                break;
            }
            case R.id.email_us: {
                startActivity(new Intent(this, Support.class));
                break;
            }
            case R.id.donate: {
                startActivity(new Intent(this, Donate.class));
                break;
            }
            case R.id.faq: {
                startActivity(new Intent(this, FAQ.class));
                break;
            }
            case R.id.plugins: {
                startActivity(new Intent(this, Plugins.class));
                break;
            }
            // Opens the store app through the market scheme; if no app handles it, the same page
            // opens in a browser.
            case R.id.ads_off:{
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=ru.veldetra.lib.ads")));
                } catch (ActivityNotFoundException anfe) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=ru.veldetra.lib.ads")));
                }
                break;
            }
            // Changing the spinner selection runs its listener, which reloads that category;
            // setting CATEGORY here as well keeps it current right away.
            case R.id.nav_anime: {
                getSupportActionBar().setSelectedNavigationItem(4);
                CATEGORY = 4;
                break;
            }
            case R.id.nav_cartoon: {
                getSupportActionBar().setSelectedNavigationItem(3);
                CATEGORY = 3;
                break;
            }
            case R.id.nav_documentary: {
                getSupportActionBar().setSelectedNavigationItem(5);
                CATEGORY = 5;
                break;
            }

            case R.id.nav_new_items: {
                getSupportActionBar().setSelectedNavigationItem(0);
                CATEGORY = 0;
                break;
            }
            case R.id.nav_serials:{
                getSupportActionBar().setSelectedNavigationItem(2);
                CATEGORY = 2;
                break;
            }
            case R.id.nav_films:{
                getSupportActionBar().setSelectedNavigationItem(1);
                CATEGORY = 1;
                break;
            }
            case R.id.nav_uhd:{
                getSupportActionBar().setSelectedNavigationItem(6);
                CATEGORY = 6;
                break;
            }
            case R.id.nav_random: {
                startActivity(new Intent(this, Randomizer.class));
                break;
            }
        }
        // The drawer is closed after every item, including the ones that start another screen.
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    //Обработка кнопок в ToolBar
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        // The chosen dialog row is used as an index into the matching links array, and the link is
        // appended to the domain. Each case returns early, so the checks below are skipped for
        // this item.
        if (id == R.id.filmix_genres) {
            switch (CATEGORY) {
                case 1:
                    new MaterialDialog.Builder(this)
                            .title(R.string.title_genres_films)
                            .items(R.array.filmix_films_genres)
                            .itemsCallback(new MaterialDialog.ListCallback() {
                                @Override
                                public void onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
                                    String[] links = getResources().getStringArray(R.array.filmix_films_links);
                                    BASE_URL = Domain.Get(FilmixMain.this) + links[which];
                                    ROOT_URL = BASE_URL;
                                    isNew = true;
                                    PAGE = 1;
                                    preLast = 0;
                                    ITEMS_ARRAY = new ArrayList<String>();
                                    ITEMS_URI = new ArrayList<String>();
                                    Get();
                                }
                            }).show();
                    return super.onOptionsItemSelected(item);
                case 2:
                    new MaterialDialog.Builder(this)
                            .title(R.string.title_genres_serials)
                            .items(R.array.filmix_serials_genres)
                            .itemsCallback(new MaterialDialog.ListCallback() {
                                @Override
                                public void onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
                                    String[] links = getResources().getStringArray(R.array.filmix_serials_links);
                                    BASE_URL = Domain.Get(FilmixMain.this) + links[which];
                                    ROOT_URL = BASE_URL;
                                    isNew = true;
                                    PAGE = 1;
                                    preLast = 0;
                                    ITEMS_ARRAY = new ArrayList<String>();
                                    ITEMS_URI = new ArrayList<String>();
                                    Get();
                                }
                            }).show();
                    return super.onOptionsItemSelected(item);
                case 3:
                    new MaterialDialog.Builder(this)
                            .title(R.string.cartoons_with_genres)
                            .items(R.array.filmix_cartoons_genres)
                            .itemsCallback(new MaterialDialog.ListCallback() {
                                @Override
                                public void onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
                                    String[] links = getResources().getStringArray(R.array.filmix_cartoon_links);
                                    BASE_URL = Domain.Get(FilmixMain.this) + links[which];
                                    ROOT_URL = BASE_URL;
                                    isNew = true;
                                    PAGE = 1;
                                    preLast = 0;
                                    ITEMS_ARRAY = new ArrayList<String>();
                                    ITEMS_URI = new ArrayList<String>();
                                    Get();
                                }
                            }).show();
                    return super.onOptionsItemSelected(item);
            }
        }

        // Opens the notification list; the unread count is fetched again in onStart when this
        // screen comes back.
        if(id == R.id.ic_notification){
            startActivity(new Intent(this, Notifications.class));
        }
        if (id == R.id.filmix_search) {
            startActivity(new Intent(FilmixMain.this, Searcher.class));
        } else if (id == R.id.menu_sorting_abc) {
            item.setChecked(true);
            Settings.DEFAULT_NEW_SORTING.set(this, "title");
            this.Sort();
        } else if (id == R.id.menu_sorting_date) {
            item.setChecked(true);
            Settings.DEFAULT_NEW_SORTING.set(this, "date");
            this.Sort();
        } else if (id == R.id.menu_sorting_rating) {
            item.setChecked(true);
            Settings.DEFAULT_NEW_SORTING.set(this, "rating");
            this.Sort();
        } else if (id == R.id.menu_sorting_views) {
            item.setChecked(true);
            Settings.DEFAULT_NEW_SORTING.set(this, "news_read");
            this.Sort();
        } else if (id == R.id.menu_sorting_comments) {
            item.setChecked(true);
            Settings.DEFAULT_NEW_SORTING.set(this, "comm_num");
            this.Sort();
        } else if (id == R.id.menu_sorting_year) {
            item.setChecked(true);
            Settings.DEFAULT_NEW_SORTING.set(this, "year");
            this.Sort();
        } else if(id == R.id.filmix_login){
            this.AuthCheck();
        } else if(id == R.id.filmix_list_type) {
            // Flips the stored list type between "Список" (list) and "Сетка" (grid), swaps the
            // visible view and redraws the menu so the toggle shows the new mode.
            if(Settings.DEFAULT_NEW_LIST_TYPE.get(this).equals("Список")){
                Settings.DEFAULT_NEW_LIST_TYPE.set(this, "Сетка");
                lst.setVisibility(View.GONE);
                grd.setVisibility(View.VISIBLE);
                this.invalidateOptionsMenu();
            } else {
                Settings.DEFAULT_NEW_LIST_TYPE.set(this, "Список");
                lst.setVisibility(View.VISIBLE);
                grd.setVisibility(View.GONE);
                this.invalidateOptionsMenu();
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        getMenuInflater();
        // Runs on every invalidateOptionsMenu, so the badge, genres item, list-type icon and login
        // title all follow the current fields and settings.
        setCount(this, this.NOTIFICATIONS_COUNT, menu);
        if (GENRES) {
            menu.findItem(R.id.filmix_genres).setVisible(true);
        } else{
            menu.findItem(R.id.filmix_genres).setVisible(false);
        }
        if(Settings.DEFAULT_NEW_LIST_TYPE.get(this).equals("Список")){
            menu.findItem(R.id.filmix_list_type).setTitle("Список");
            menu.findItem(R.id.filmix_list_type).setIcon(R.drawable.view_list);

        } else {
            menu.findItem(R.id.filmix_list_type).setTitle("Сетка");
            menu.findItem(R.id.filmix_list_type).setIcon(R.drawable.view_grid);
        }
        if(Settings.HAS_USER.get(this)){
            // When signed in, the login item shows the stored user name instead of the sign-in
            // label.
            menu.findItem(R.id.filmix_login).setTitle(Settings.USER_NAME.get(this));

        } else {
            menu.findItem(R.id.filmix_login).setTitle(R.string.menu_auth);
        }
        if(Settings.HAS_USER.get(this)){
            menu.findItem(R.id.ic_notification).setVisible(true);
        } else {
            menu.findItem(R.id.ic_notification).setVisible(false);
        }
        return true;
    }
    @Override
    public void onStart(){
        super.onStart();
        // Column counts are reapplied on every start, so a change made in settings appears on
        // return. A count of 0 means AUTO_FIT, and a negative count keeps the grid's current
        // setting.
        if (Display.Orientation(this) == Configuration.ORIENTATION_PORTRAIT){
            // A column count of 0 means AUTO_FIT. Negative values leave the grid's current column
            // setting. Orientation 1 reads GRID_COLUMNS and 2 reads GRID_COLUMNS_LAND.
            int cols = Settings.GRID_COLUMNS.get(this);
            if(cols == 0){
                grd.setNumColumns(GridView.AUTO_FIT);
            } else if(cols > 0){
                grd.setNumColumns(cols);
            }
        } else if(Display.Orientation(this) == Configuration.ORIENTATION_LANDSCAPE){
            int cols = Settings.GRID_COLUMNS_LAND.get(this);
            if(cols == 0){
                grd.setNumColumns(GridView.AUTO_FIT);
            } else if(cols > 0){
                grd.setNumColumns(cols);
            }
        }

        // -1 stands for an unrecognised stored type and leaves both views as they are.
        byte spin = -1;
        switch (Settings.DEFAULT_NEW_LIST_TYPE.get(this)) {
            case "Список":
                spin = 0;
                break;
            case "Сетка":
                spin = 1;
                break;
        }
        switch (spin) {
            case 0:
                grd.setVisibility(View.GONE);
                lst.setVisibility(View.VISIBLE);
                break;
            case 1:
                grd.setVisibility(View.VISIBLE);
                lst.setVisibility(View.GONE);
                break;
        }
        MemoryCache.checkCache(this);
        // The "last" entry is enabled again once a last item of 3 or more characters has been
        // stored.
        if (Sql.Profile.LastItem.get().length() < 3){
            ((NavigationView) findViewById(R.id.nav_view)).getMenu().findItem(R.id.last).setEnabled(false);
        } else {
            ((NavigationView) findViewById(R.id.nav_view)).getMenu().findItem(R.id.last).setEnabled(true);
        }
        // When MemoryCache.Go returns true, the ads_off entry is hidden.
        if (MemoryCache.Go(this)){
            ((NavigationView) findViewById(R.id.nav_view)).getMenu().findItem(R.id.ads_off).setVisible(false);
        } else {
            ((NavigationView) findViewById(R.id.nav_view)).getMenu().findItem(R.id.ads_off).setVisible(true);
        }
        // The unread count is fetched again on every start, and the menu is redrawn with the
        // cached count until the response arrives.
        Notifications();
        FilmixMain.this.invalidateOptionsMenu();
    }

    /**
     * Retry handler with the View signature needed for a layout onClick. It repeats Get for the
     * current BASE_URL, with isNew unchanged.
     */
    public void on_update_clicked(View v){
        error.setVisibility(View.GONE);
        items_loading.setVisibility(View.VISIBLE);
        Get();
    }

    /**
     * The notification item's icon must be a LayerDrawable with an ic_group_count layer; otherwise
     * the cast or layer lookup fails.
     */
    public void setCount(Context context, String count, Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.ic_notification);
        LayerDrawable icon = (LayerDrawable) menuItem.getIcon();

        // Update LayerDrawable's CountDrawable
        CountDrawable badge;

        // Reuse drawable if possible
        Drawable reuse = icon.findDrawableByLayerId(R.id.ic_group_count);
        // An existing CountDrawable is reused, so only its text changes on each call.
        if (reuse != null && reuse instanceof CountDrawable) {
            badge = (CountDrawable) reuse;
        } else {
            badge = new CountDrawable(context);
        }

        badge.setCount(count);
        // mutate gives this icon its own drawable state before the layer is replaced, so other
        // drawables loaded from the same resource keep theirs.
        icon.mutate();
        icon.setDrawableByLayerId(R.id.ic_group_count, badge);
    }

}
