/*
 * Builds, posts and cancels notifications under the shared tag "updates_". The public notify
 * assembles a NotificationCompat notification whose tap opens ProfileFilmix, and the private
 * notify then posts it under the caller's id.
 */
package com.pellato.filmix.Notification;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.pellato.filmix.Helpers.Domain;
import com.pellato.filmix.Views.ProfileFilmix;

import ru.talrolor.kino.hd.R;

public class NewMessageNotification {
    /**
     * Posting and cancelling must use this same tag, because the system matches a notification by
     * tag and id together.
     */
    private static String NOTIFICATION_TAG = "updates_";

    public static void cancel(Context context) {
        final NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Cancels only id 0.
        nm.cancel(NOTIFICATION_TAG, 0);
    }

    private static void notify(final Context context, final android.app.Notification notification, int id) {
        final NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.notify(NOTIFICATION_TAG, id, notification);
    }

    /**
     * Tapping opens ProfileFilmix with the page of the link (a path) on the current domain in extra
     * "u". The ticker joins title, ticker and sub with single spaces.
     */
    public static void notify(final Context context, String ticker, int id, String title, String link, String sub) {
        Log.e("ttt", title);
        // Example: title "Show", ticker "New ep" and sub "Voice" give "Show New ep Voice".
        String fullTicker = title + " " + ticker + " " + sub;
        Intent intent = new Intent(context, ProfileFilmix.class);
        intent.putExtra("u", Domain.Get(context) + link);
        // The id is both the PendingIntent request code and the notification id, so each id keeps
        // its own tap intent. With FLAG_UPDATE_CURRENT, reposting an id replaces the extras of its
        // earlier intent.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        // Setup the notification object
        final NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(context)
                        .setDefaults(NotificationCompat.DEFAULT_ALL)
                        .setSmallIcon(R.drawable.ic_stat_new_message)
                        .setContentTitle(title)
                        .setContentText(ticker)
                        .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                        .setTicker(fullTicker)
                        .setSubText(sub)
                        .setContentIntent(pendingIntent)
                        .setAutoCancel(true);

        // Posting again with an id that is already shown replaces that notification rather than
        // adding another.
        notify(context, mBuilder.build(), id);
    }
}
