/*
 * Opens a URL through an ACTION_VIEW intent. A context that is not an activity gets
 * FLAG_ACTIVITY_NEW_TASK, which Android requires when an activity is started from outside one.
 */
package com.pellato.filmix.Helpers;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Opens a web address in the browser.
 */
public class WebLauncher {

    public static void Open(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        if (!(context instanceof android.app.Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }
}
