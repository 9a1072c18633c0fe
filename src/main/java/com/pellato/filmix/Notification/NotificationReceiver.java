/*
 * On each broadcast, reads the stored series entries from Sql.Notification.Serials and asks the
 * site's get_episodes endpoint for each entry's episode list. From each response it posts a
 * notification about the newest episode through NewMessageNotification. The requests run in
 * parallel, and goAsync with the shared running counter keeps the broadcast open until the loop
 * and every callback have ended. The notification id is the entry's position, so each position
 * keeps one notification slot that a later broadcast replaces.
 */
package com.pellato.filmix.Notification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.pellato.filmix.Helpers.Domain;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;
import com.koushikdutta.ion.builder.Builders;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.talrolor.kino.hd.Helpers.AnyHelper;
import ru.talrolor.kino.hd.Helpers.Sql;

public class NotificationReceiver extends BroadcastReceiver {
    /**
     * Scratch values overwritten on each loop pass or callback. Callbacks use the final copies
     * made for each entry, not these fields.
     */
    String TITLE;
    String LINK;
    String TICKER;
    String TEXT;
    String SUBTITLE;
    /**
     * Position in the serials array. It also becomes the notification id.
     */
    int SERIAL_INDEX = 0;
    int id;
    Context context;

    @Override
    public void onReceive(final Context context, Intent intent) {
        // Keeps the broadcast alive until this method and every request it starts have ended.
        final PendingResult pending = goAsync();
        // Starts at 1 for onReceive itself. Each request adds 1, and each finished callback plus
        // the end of onReceive subtracts 1; whichever step brings it to 0 calls finish. With 2
        // entries it climbs to 3, and finish runs once, on the last of the three decrements, in
        // whatever order they come.
        final AtomicInteger running = new AtomicInteger(1);
        try {
            String[] serials = Sql.Notification.Serials.json();
            Log.e("json", serials.length + "/");
            int length = serials.length;
            while (SERIAL_INDEX < length) {
                // Each entry must be a JSON object with "id", "name", "link" and "sid"; "sid" is
                // read only to require it. A bad entry throws and ends the loop, but requests
                // already started still complete and are counted down.
                JSONObject jObj = new JSONObject(serials[SERIAL_INDEX]);

                String postId = jObj.getString("id");
                jObj.getString("sid");
                TITLE = jObj.getString("name");
                LINK = jObj.getString("link");

                Log.e("title", String.format("%s | %d / %s", TITLE, SERIAL_INDEX, postId));

                // The request completes after the loop has moved on, so keep this serial's values
                final String title = TITLE;
                final String link = LINK;
                final int notificationId = SERIAL_INDEX;

                running.incrementAndGet();
                // POSTs the entry's id as post_id to the current domain, with headers that match
                // an XHR request.
                Ion.with(context)
                        .load("POST", Domain.Get(context) + "/api/movies/get_episodes")
                        .noCache()
                        .addHeader("Accept", "application/json, text/javascript, */*; q=0.01")
                        .addHeader("Accept-Language", "ru-RU,ru;q=0.8,en-US;q=0.6,en;q=0.4,kk;q=0.2,tg;q=0.2")
                        .addHeader("Connection", "keep-alive")
                        .addHeader("Content-Type", "application/x-www-form-urlencoded")
                        .addHeader("Host", Uri.parse(Domain.Get(context)).getHost())
                        .addHeader("Origin", Domain.Get(context))
                        .addHeader("Referer", Domain.Get(context))
                        .addHeader("User-Agent", AnyHelper.RNDUserAgent(context))
                        .addHeader("X-Requested-With", "XMLHttpRequest")
                        .setBodyParameter("post_id", postId)
                        .asString()
                        .withResponse()
                        .setCallback(new FutureCallback<Response<String>>() {
                            @Override
                            public void onCompleted(Exception e, Response<String> result) {
                                if (e == null) {
                                    try {
                                        JSONObject json = new JSONObject(result.getResult());
                                        JSONArray messages = json.getJSONArray("message");
                                        // The last element of "message" is treated as the newest.
                                        // An empty array makes the index -1, which throws; the
                                        // catch logs it and no notification is posted.
                                        JSONObject newest = messages.getJSONObject(messages.length() - 1);
                                        // Example: episode "5" and season "2" give "Вышла 5 серия
                                        // 2 сезона".
                                        TICKER = "Вышла " + newest.getString("episode") + " серия " + newest.getString("season") + " сезона";
                                        SUBTITLE = newest.getString("translation");
                                        String date = newest.getString("date");
                                        // The date must match "yyyy-MM-dd HH:mm:ss". It is read in
                                        // the device's default time zone and shown in GMT form
                                        // after the translation name.
                                        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                                        Date inputDate = format.parse(date);
                                        SUBTITLE = SUBTITLE + ", " + inputDate.toGMTString();
                                        NewMessageNotification.notify(context, TICKER, notificationId, title, link, SUBTITLE);

                                    } catch (Exception ig) {
                                        Log.e("catch", ig.getMessage() + "/");
                                    }
                                }
                                // Runs after success and failure alike, so a failed request still
                                // counts toward releasing the broadcast.
                                if (running.decrementAndGet() == 0)
                                    pending.finish();
                            }
                        });

                SERIAL_INDEX++;
            }
        } catch (Exception e) {
            Log.e("catch", e.getMessage() + "/");
        }
        // This decrement balances the initial 1. If every callback has already run, this step is
        // the one that calls finish.
        if (running.decrementAndGet() == 0)
            pending.finish();
    }
}
