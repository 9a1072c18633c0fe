/*
 * Clears the cookie store of Ion's default instance, so later Ion requests carry no cookies saved
 * from earlier answers.
 */
package com.pellato.filmix.Helpers;

import android.content.Context;

import com.koushikdutta.ion.Ion;

/**
 * Clears what Ion keeps between requests.
 */
public class IonReset {

    /** Forgets every cookie Ion has stored. */
    public static void RemoveCookies(Context context) {
        Ion.getDefault(context).getCookieMiddleware().clear();
    }
}
