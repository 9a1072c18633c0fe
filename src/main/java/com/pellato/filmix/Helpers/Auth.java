/*
 * Reads the stored site login from Settings. GetCookies joins the three saved cookie strings into
 * one Cookie header value for site requests. SYNC_STATE reports the HAS_USER flag.
 */
package com.pellato.filmix.Helpers;

import android.content.Context;

import ru.talrolor.kino.hd.Helpers.Settings;

/**
 * The stored site login: its cookies and whether it is in use.
 */
public class Auth {

    /**
     * The three stored cookies (each kept as "name=value") joined into one Cookie header.
     */
    public static String GetCookies(Context context) {
        // Each setting is inserted exactly as stored, so each must already be a name=value pair.
        // An empty setting leaves an empty part between the semicolons.
        return String.format("%s; %s; %s",
                Settings.USER_LOGIN.get(context),
                Settings.USER_PASS.get(context),
                Settings.USER_HASH.get(context));
    }

    /**
     * True while a user is logged in: lists are then kept on the site instead of locally.
     */
    public static boolean SYNC_STATE(Context context) {
        return Settings.HAS_USER.get(context);
    }
}
