/*
 * One place to read the torrent site domains. Rutor's domain comes from the app settings, the
 * other two from the torrent search's own preferences, so each is changed where it is stored.
 */
package ru.veldetra.lib.torrents.Helpers;

import android.content.Context;

import ru.talrolor.kino.hd.Helpers.Settings;

/**
 * Domains of the torrent sites, scheme included and no trailing slash.
 */
public class Domains {

    public static String RUTOR(Context context) {
        return Settings.DEFAULT_RUTOR_DOMAIN.get(context);
    }

    public static String TORRENTINO(Context context) {
        return Prefs.Torrentino.Get(context);
    }

    public static String FAST(Context context) {
        return Prefs.Fast.Get(context);
    }
}
