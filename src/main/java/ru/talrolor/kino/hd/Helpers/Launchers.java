/*
 * Checks for, and starts, a player app known by a fixed package name. Call checkMW before
 * Moonwalk: Moonwalk does not catch ActivityNotFoundException, so starting it when the package is
 * absent throws.
 */
package ru.talrolor.kino.hd.Helpers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

/**
 * Hand-off to the Moonwalk player plugin, a separate app.
 */
public class Launchers {

    private static final String MW_PACKAGE = "ru.veldetra.lib.mw";

    public static boolean checkMW(Context context){
        try {
            // getPackageInfo throws NameNotFoundException for an absent package, which gives the
            // false result.
            context.getPackageManager().getPackageInfo(MW_PACKAGE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e){
            return false;
        }
    }

    /**
     * Opens the iframe link in the plugin, with the title as an extra.
     */
    public static void Moonwalk(Activity activity, String uri, String title){
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        intent.setPackage(MW_PACKAGE);
        intent.putExtra("title", title);
        activity.startActivity(intent);
    }
}
