/*
 * Torrent search settings, kept in a private preferences file named "torrents", apart from the
 * app's default preferences, so these keys never clash with Settings. Each nested class reads and
 * writes one key with its own default.
 */
package ru.veldetra.lib.torrents.Helpers;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Settings of the torrent search, kept in their own SharedPreferences file.
 */
public class Prefs {

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("torrents", Context.MODE_PRIVATE);
    }

    /** How many rows to take from each source; 0 or less takes all. */
    public static class Count {
        public static int Get(Context context) {
            // The default 0 means rows are taken from each source without a limit.
            return prefs(context).getInt("count", 0);
        }

        public static void Set(Context context, int value) {
            prefs(context).edit().putInt("count", value).apply();
        }
    }

    public static class Torrentino {
        public static String Get(Context context) {
            // The default applies only until Set stores a value. An empty string saved from the
            // settings screen is kept as is, not replaced by the default.
            return prefs(context).getString("torrentino_domain", "http://torrentino.example");
        }

        public static void Set(Context context, String value) {
            prefs(context).edit().putString("torrentino_domain", value).apply();
        }
    }

    public static class Fast {
        public static String Get(Context context) {
            return prefs(context).getString("fast_domain", "http://fast.example");
        }

        public static void Set(Context context, String value) {
            prefs(context).edit().putString("fast_domain", value).apply();
        }
    }
}
