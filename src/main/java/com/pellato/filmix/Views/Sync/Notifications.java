/*
 * Shows the signed-in user's notifications as a paged list. Each page is fetched by POSTing a page
 * number, with the stored cookies, to the notifications endpoint on the domain from Domain.Get.
 * onCreate wires up the list and requests page 1, and the scroll listener requests the next page
 * whenever the last row comes into view. Each response appends formatted rows to items_array and
 * one matching link to MOVIES_LIST, then rebuilds the adapter. When unread items are reported, the
 * newest id goes into LAST_ID and ClearNotifications posts it to the read endpoint; tapping a row
 * opens ProfileFilmix with that row's link.
 */
package com.pellato.filmix.Views.Sync;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.fedorvlasov.lazylist.MemoryCache;
import com.pellato.filmix.Helpers.Auth;
import com.pellato.filmix.Helpers.Domain;
import com.pellato.filmix.Views.ProfileFilmix;

import java.io.IOException;
import java.util.ArrayList;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.talrolor.kino.hd.Helpers.AnyHelper;
import ru.talrolor.kino.hd.Helpers.Settings;
import ru.talrolor.kino.hd.R;

public class Notifications extends AppCompatActivity {

    /**
     * One client is reused for every request this screen makes, both the page loads and the
     * mark-read call.
     */
    private OkHttpClient client = new OkHttpClient();
    /**
     * Format strings whose %s is filled with the current domain before each request.
     */
    private static final String NOTIFICATIONS_API = "%s/api/notifications/get";
    private static final String READ_API = "%s/api/notifications/set_read";
    /**
     * Unread count from the latest response, decremented while rows are marked, so it ends at zero
     * or at the unread count left over for later pages.
     */
    private int NOTIFICATIONS_COUNT = 0;
    /**
     * PAGE is the string form of _PAGE that goes into the form body; the scroll listener updates
     * both together.
     */
    private String PAGE = "1";
    private int _PAGE = 1;
    /**
     * Row count that already triggered a page load, so reaching the end of the same list requests
     * only one new page.
     */
    private int preLast = 0;
    /**
     * Id of the first item on the most recently parsed page; it is the value ClearNotifications
     * sends.
     */
    private static String LAST_ID;
    /**
     * One JSON string (date, title, type) per row, accumulated across all loaded pages and handed
     * to the adapter.
     */
    ArrayList<String> items_array = new ArrayList<>();
    private static ArrayList<String> MOVIES_LIST = new ArrayList<>();
    LinearLayout loading;
    private ListView lst;

    /**
     * Posts LAST_ID as "id" to the read endpoint without waiting for the result; it must only run
     * after LAST_ID has been set from a response, and the reply is only logged.
     */
    private void ClearNotifications() {
        String url = String.format(Notifications.READ_API, Domain.Get(Notifications.this));

        FormBody body = new FormBody.Builder()
                .add("id", LAST_ID)
                .build();

        // post(body) replaces the empty body set by method(), so the form with the id is what gets
        // sent.
        Request request = new Request.Builder()
                .url(url)
                .addHeader("Cookie", Auth.GetCookies(this))
                .addHeader("User-Agent", AnyHelper.RNDUserAgent(this))
                .addHeader("X-Requested-With", "XMLHttpRequest")
                .method("POST", RequestBody.create(null, new byte[0]))
                .post(body)
                .build();

        client.newCall(request).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                Log.e("set_Read_err", "msg / " + e.getMessage());
            }
            @Override
            public void onResponse(@NonNull Call call, @NonNull final Response response) {
                if (response.isSuccessful()) {
                    try {
                        final String body = response.body().string();
                        Notifications.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Log.e("set_read", body);
                            }
                        });
                    } catch (IOException ignored) {}

                } else {
                    // Closing the unsuccessful response releases its connection, since its body is
                    // never read.
                    response.close();
                    Log.e("set_Read_err", "network");
                }
            }
        });
    }

    /**
     * Does nothing unless a user is stored in settings; the page sent is whatever PAGE holds at
     * call time, so the scroll listener must update PAGE first.
     */
    private void LoadNotifications() {

        if (Settings.HAS_USER.get(this)) {
            String url = String.format(Notifications.NOTIFICATIONS_API, Domain.Get(Notifications.this));

            FormBody body = new FormBody.Builder()
                    .add("page", PAGE)
                    .build();

            MemoryCache.checkCache(this);

            // Same headers as the mark-read call: the session cookie identifies the user, and the
            // request is marked as XMLHttpRequest.
            Request request = new Request.Builder()
                    .url(url)
                    .addHeader("Cookie", Auth.GetCookies(this))
                    .addHeader("User-Agent", AnyHelper.RNDUserAgent(this))
                    .addHeader("X-Requested-With", "XMLHttpRequest")
                    .method("POST", RequestBody.create(null, new byte[0]))
                    .post(body)
                    .build();

            client.newCall(request).enqueue(new okhttp3.Callback() {
                @Override
                public void onFailure(@NonNull Call call, @NonNull IOException e) {
                    Log.e("notify_err", "msg / " + e.getMessage());
                    // The loading indicator is a view, so hiding it is posted to the UI thread
                    // from this network callback thread.
                    Notifications.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            loading.setVisibility(View.GONE);
                        }
                    });
                }
                @Override
                public void onResponse(@NonNull Call call, @NonNull final Response response) {
                    if (response.isSuccessful()) {
                        String read = "";
                        // The body is read here on the network thread; if reading fails the string
                        // stays empty, so the JSON parse below throws and the error is only
                        // logged.
                        try { read = response.body().string(); } catch (IOException ignored) {}
                        final String body = read;
                        // Parsing happens inside the UI runnable because the same pass updates the
                        // list view and the loading indicator.
                        Notifications.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    JSONObject json = new JSONObject(body);
                                    JSONObject message = json.getJSONObject("message");

                                    if(message.has("unreaded")) {
                                        NOTIFICATIONS_COUNT = message.getInt("unreaded");
                                        if(NOTIFICATIONS_COUNT > 0) {
                                            // With any unread items, the first listed item's id is
                                            // sent so the server marks notifications as read once
                                            // this page has been shown.
                                            LAST_ID = message.getJSONArray("items").getJSONObject(0).getString("id");
                                            ClearNotifications();
                                        }
                                    }

                                    if(message.has("items")) {

                                        JSONArray array = message.getJSONArray("items");

                                        // The first NOTIFICATIONS_COUNT rows get a red asterisk;
                                        // for example, unreaded = 3 with 10 items marks rows 0 to
                                        // 2 and leaves the count at 0 for later pages.
                                        for(int i = 0; array.length() > i; i++) {
                                            String unreadMark = "";
                                            if(NOTIFICATIONS_COUNT > 0) {
                                                unreadMark = "<font color=\"red\">*</font> ";
                                                NOTIFICATIONS_COUNT = NOTIFICATIONS_COUNT - 1;
                                            }

                                            JSONObject item = array.getJSONObject(i);
                                            String id = item.getString("id");

                                            // Runs on every page, so LAST_ID always ends up as the
                                            // first id of the latest page, not only when unread
                                            // items exist.
                                            if(i == 0) {
                                                Notifications.LAST_ID = id;
                                            }

                                            String type = item.getString("type");
                                            String date = item.getString("date_string");
                                            JSONObject notificationData = item.getJSONObject("data");

                                            String title = "";

                                            // Only these two types build a title; any other type
                                            // gets an empty title but still gets a row and a link
                                            // entry.
                                            if(type.equals("new_episode")) {
                                                title = String.format(getString(R.string.notifications_title),
                                                        unreadMark,
                                                        notificationData.getString("episode"),
                                                        notificationData.getString("season"),
                                                        notificationData.getString("movie_name"));
                                            }

                                            if(type.equals("comm_like")) {
                                                title = String.format(getString(R.string.notifications_comment_like_title),
                                                        unreadMark,
                                                        notificationData.getString("user_name"),
                                                        notificationData.getString("comm_text"),
                                                        notificationData.getString("movie_name"));
                                            }

                                            // Exactly one entry is added per item, with an empty
                                            // string when there is no link, so MOVIES_LIST indexes
                                            // stay equal to list positions.
                                            if(notificationData.has("movie_link")) {
                                                MOVIES_LIST.add(notificationData.getString("movie_link"));
                                            } else {
                                                MOVIES_LIST.add("");
                                            }
                                            JSONObject innJson = new JSONObject();
                                            innJson.put("date", date);
                                            innJson.put("title", title);
                                            innJson.put("type", type);
                                            items_array.add(innJson.toString());
                                        }

                                        // The adapter is rebuilt from every row loaded so far;
                                        // saving and restoring the list state keeps the scroll
                                        // position instead of jumping back to the top after each
                                        // appended page.
                                        String[] str_items_arr = new String[items_array.size()];

                                        str_items_arr = items_array.toArray(str_items_arr);
                                        com.pellato.filmix.Adapters.Notifications notify = new com.pellato.filmix.Adapters.Notifications(Notifications.this, str_items_arr);
                                        Parcelable stat = lst.onSaveInstanceState();

                                        lst.setAdapter(notify);
                                        lst.onRestoreInstanceState(stat);
                                    }
                                } catch (Exception e) {
                                    String err = "";
                                    for(int i = 0; e.getStackTrace().length > i; i++) {
                                        err += "\n" + e.getStackTrace()[i];
                                    }
                                    Log.e("notify_err", err);
                                }

                                // Hidden after both success and parse failure, just as the failure
                                // paths above hide it.
                                loading.setVisibility(View.GONE);
                            }
                        });
                    } else {
                        response.close();
                        Log.e("notify_err", "network");

                        Notifications.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                loading.setVisibility(View.GONE);
                            }
                        });
                    }
                }
            });
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme must be set before super.onCreate so the layout inflated below uses it; with
        // neither name matched, the theme set in the manifest stays.
        if(Settings.Theme.GetTheme(this).contains("White")) {
            setTheme(R.style.AppTheme);
        } else if(Settings.Theme.GetTheme(this).contains("Dark")) {
            setTheme(R.style.AppDarkTheme_actionBar);
        }
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_notifications);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(getString(R.string.notifications));

        // Both lists are reset so a new screen starts at page 1 with positions matching only its
        // own rows.
        items_array = new ArrayList<>();
        // Links must stay aligned with the list positions of this screen
        MOVIES_LIST = new ArrayList<>();

        loading = findViewById(R.id.notifications_loading);
        lst = findViewById(R.id.notifications_list_view);

        lst.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Opens the profile screen with the row's link as extra "u"; rows with no link
                // pass an empty string.
                String url = MOVIES_LIST.get(position);
                Intent intent = new Intent(Notifications.this, ProfileFilmix.class);
                intent.putExtra("u", url);
                Notifications.this.startActivity(intent);
            }
        });
        lst.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollstate) {}

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                                 int totalItemCount) {
                switch (view.getId()) {
                    case R.id.notifications_list_view: {
                        // A new page is requested when the last visible row is the last row; for
                        // example, 20 rows, first visible 12, 8 visible gives 20 == 20, loads page
                        // 2 and sets preLast to 20, so further scroll events at 20 do nothing
                        // until the list grows.
                        final int lastItem = firstVisibleItem + visibleItemCount;

                        if (lastItem == totalItemCount) {
                            if (preLast != lastItem) {
                                loading.setVisibility(View.VISIBLE);
                                _PAGE += 1;
                                PAGE = Integer.toString(_PAGE);
                                LoadNotifications();
                                preLast = lastItem;
                            }
                        }
                    }
                }
            }
        });

        LoadNotifications();
    }

    @Override
    public boolean onSupportNavigateUp(){
        // Closes this screen directly before the default up handling runs.
        finish();
        return super.onSupportNavigateUp();
    }
}
