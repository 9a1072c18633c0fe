/*
 * Sends a video link to another app in one of three ways, chosen by the stored play action, and
 * records the playback position an external player hands back. In the default case the player is
 * started for result with REQUEST_CODE. The calling activity must then forward its
 * onActivityResult to activityResult with the same id, or the position is never saved. The id keys
 * the position in Sql: Launch reads it and activityResult writes it.
 */
package ru.talrolor.kino.hd.Extensions;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import ru.talrolor.kino.hd.Helpers.Settings;
import ru.talrolor.kino.hd.Helpers.Sql;
import ru.talrolor.kino.hd.R;

/**
 * Hands a video link to another app by Settings.DEFAULT_PLAY_ACTION: 0 an external player (resumed
 * at the stored position), 1 the chosen cast player, 2 the system download service.
 */
public class VideoLauncher {

    /**
     * activityResult matches on this value, so the caller's own requests need a different code.
     */
    public static final int REQUEST_CODE = 7001;

    public static void Launch(Activity activity, String url, String title, String subtitle, String id){
        // Any value other than 1 or 2 falls through to the default external player.
        switch (Settings.DEFAULT_PLAY_ACTION.get(activity)){
            case 1:
                Intent cast = new Intent(Intent.ACTION_VIEW);
                cast.setDataAndType(Uri.parse(url), "video/*");
                // If the stored package has no activity for this intent, startActivity throws and
                // the catch shows a toast.
                cast.setPackage(Settings.DEFAULT_CAST_PLAYER.get(activity));
                cast.putExtra("title", title);
                try {
                    activity.startActivity(cast);
                } catch (ActivityNotFoundException e){
                    Toast.makeText(activity, R.string.cast_app_not_found, Toast.LENGTH_SHORT).show();
                }
                break;
            case 2:
                String ext = MimeTypeMap.getFileExtensionFromUrl(url);
                // getFileExtensionFromUrl gives an empty string when the url path has no
                // extension, and the file is then saved as mp4. For example, a link ending in
                // film.mkv keeps mkv.
                if (ext == null || ext.length() == 0) { ext = "mp4"; }
                DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
                request.setTitle(title);
                if (subtitle != null) { request.setDescription(subtitle); }
                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                // Characters not allowed in file names become underscores. For example, title
                // "Alien: Covenant" with ext mp4 is saved as "Alien_ Covenant.mp4" in the public
                // Downloads folder.
                request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, title.replaceAll("[\\\\/:*?\"<>|]", "_") + "." + ext);
                ((DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE)).enqueue(request);
                Toast.makeText(activity, R.string.video_download_started, Toast.LENGTH_SHORT).show();
                break;
            default:
                Intent play = new Intent(Intent.ACTION_VIEW);
                play.setDataAndType(Uri.parse(url), "video/*");
                play.putExtra("title", title);
                // Passes the stored position for this id so the player can resume there. It also
                // asks the player to send its position back; players that ignore these extras just
                // start from the beginning.
                play.putExtra("position", Sql.Get(id).intValue());
                play.putExtra("return_result", true);
                try {
                    activity.startActivityForResult(play, REQUEST_CODE);
                } catch (ActivityNotFoundException e){
                    Toast.makeText(activity, R.string.video_player_not_found, Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }

    /**
     * Stores the position an external player returns, so the next Launch resumes there.
     */
    public static void activityResult(int requestCode, int resultCode, Intent data, String id){
        // Results for other requests, a cancelled player, or a player that sends no position all
        // leave the stored value untouched.
        if (requestCode == REQUEST_CODE && resultCode == Activity.RESULT_OK && data != null && data.hasExtra("position")){
            Sql.Set(id, String.valueOf(data.getIntExtra("position", 0)));
        }
    }
}
