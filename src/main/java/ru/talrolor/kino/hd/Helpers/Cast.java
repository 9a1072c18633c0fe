package ru.talrolor.kino.hd.Helpers;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import java.util.ArrayList;

/**
 * Players that can take a video link for casting: the installed apps answering a video/* view.
 */
public class Cast {

    /**
     * Package names of the installed apps that open a video url, without this app itself.
     */
    public static ArrayList<String> Get(Context context){
        ArrayList<String> players = new ArrayList<>();
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // The url is only a probe for intent matching; nothing is loaded from it.
        intent.setDataAndType(Uri.parse("http://localhost/video.mp4"), "video/*");
        for (ResolveInfo info : context.getPackageManager().queryIntentActivities(intent, 0)){
            String name = info.activityInfo.packageName;
            // One app can register several matching activities. The contains check keeps each
            // package once, in resolver order.
            if (!name.equals(context.getPackageName()) && !players.contains(name)){
                players.add(name);
            }
        }
        return players;
    }

    /**
     * True when a cast player was chosen and is still installed.
     */
    public static boolean Has(Context context){
        String player = Settings.DEFAULT_CAST_PLAYER.get(context);
        // An empty stored value, which is the default, means no player was chosen, and the &&
        // skips the package query.
        return player.length() > 0 && Get(context).contains(player);
    }
}
