/*
 * Small string helpers: a random desktop browser user agent, and a cleanup of a page title into a
 * bare film name.
 */
package ru.talrolor.kino.hd.Helpers;

import android.content.Context;

import java.util.Random;

/**
 * Small helpers shared by several screens.
 */
public class AnyHelper {

    private static final String[] USER_AGENTS = {
            "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/70.0.3538.77 Safari/537.36",
            "Mozilla/5.0 (Windows NT 10.0; Win64; x64; rv:63.0) Gecko/20100101 Firefox/63.0",
            "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_14_1) AppleWebKit/605.1.15 (KHTML, like Gecko) Version/12.0.1 Safari/605.1.15",
            "Mozilla/5.0 (X11; Linux x86_64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/70.0.3538.77 Safari/537.36"
    };

    /** One of a few browser user-agent strings, picked at random. */
    public static String RNDUserAgent(Context context) {
        // A new Random is made on each call, and each of the four strings is equally likely.
        return USER_AGENTS[new Random().nextInt(USER_AGENTS.length)];
    }

    public static class ZonaHelper {
        /**
         * The film's name as other sites know it: the page title without the year or other
         * note in brackets that the page adds after it, trimmed.
         */
        public static String RightFilmName(String title) {
            String name = title.trim();
            // Only the first " (" counts, and a bracket with no space before it is kept. For
            // example, "Matrix (1999) " gives "Matrix", "A (B) (C)" gives "A", and "Matrix(1999)"
            // stays whole.
            int bracket = name.indexOf(" (");
            if (bracket > 0) {
                name = name.substring(0, bracket);
            }
            return name.trim();
        }
    }
}
