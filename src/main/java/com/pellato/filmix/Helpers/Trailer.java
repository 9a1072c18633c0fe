/*
 * Chooses among three outcomes in order. A non-empty trailer link plays through VideoLauncher with
 * id 0. Without one, a kpid opens that film's video page in the browser. Otherwise, a YouTube
 * search for the title plus a trailer keyword opens.
 */
package com.pellato.filmix.Helpers;

import android.app.Activity;
import android.net.Uri;

import ru.talrolor.kino.hd.Extensions.VideoLauncher;

/**
 * Plays the trailer link of a profile through the player; with no link, opens a trailer search.
 */
public class Trailer {
    public static void Show(Activity activity, String title, String kpid, String trailer) {
        if (trailer != null && trailer.length() > 0) {
            VideoLauncher.Launch(activity, trailer, title, null, "0");
        } else if (kpid != null) {
            WebLauncher.Open(activity, String.format("https://www.kinopoisk.ru/film/%s/video/", kpid));
        } else {
            WebLauncher.Open(activity, "https://www.youtube.com/results?search_query=" + Uri.encode(title + " трейлер"));
        }
    }
}
