/*
 * Starts an outside app for a torrent. Torrent sends a url typed as application/x-bittorrent,
 * while Magnet sends a bare magnet uri whose scheme alone picks the app. Both go through Start,
 * which shows a toast instead of throwing when no app can take the intent.
 */
package ru.veldetra.lib.torrents.Helpers;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

/**
 * Hands a .torrent URL or a magnet link to an installed torrent app.
 */
public class Launcher {

    public static void Torrent(Activity activity, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // Data and type must be set in one call, because setData and setType each clear the other.
        intent.setDataAndType(Uri.parse(url), "application/x-bittorrent");
        Start(activity, intent);
    }

    public static void Magnet(Activity activity, String magnet) {
        Start(activity, new Intent(Intent.ACTION_VIEW, Uri.parse(magnet)));
    }

    private static void Start(Activity activity, Intent intent) {
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(activity, "Не найдено приложение для торрентов", Toast.LENGTH_SHORT).show();
        }
    }
}
