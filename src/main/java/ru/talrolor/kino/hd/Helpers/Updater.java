/*
 * Fetches a small JSON version description, bypassing the HTTP cache. When it names a version
 * above the installed one, shows a dialog whose download button opens the given url. The request
 * runs through Ion and the callback builds the dialog, so Run returns before anything is shown.
 * Every failure along the way ends silently in the single catch.
 */
package ru.talrolor.kino.hd.Helpers;

import android.content.Context;
import android.support.annotation.NonNull;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.pellato.filmix.Helpers.WebLauncher;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

import org.json.JSONObject;

import ru.talrolor.kino.hd.R;

/**
 * Offers the newer version of the app when the app's server names one.
 */
public class Updater {

    public static class Update {
        private static final String API = "https://pellato.example/api/version.json";

        public static void Run(final Context context) {
            Ion.with(context)
                    .load(API)
                    .noCache()
                    .asString()
                    .setCallback(new FutureCallback<String>() {
                        @Override
                        public void onCompleted(Exception e, String result) {
                            try {
                                // result is null when the request failed, and the JSONObject
                                // constructor then throws, which ends the check in the catch.
                                JSONObject version = new JSONObject(result);
                                // name and url are required, since getString throws when they are
                                // missing. changes is optional: optString gives "" when it is
                                // absent.
                                String name = version.getString("name");
                                // Final so the button callback can read it.
                                final String url = version.getString("url");
                                String installed = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
                                // Versions compare as numbers with their dots removed, as Settings.Version stores them.
                                if (Integer.parseInt(name.replace(".", "")) <= Integer.parseInt(installed.replace(".", ""))) {
                                    // For example, name "2.1" gives 21 against installed "2.0"
                                    // giving 20, so the dialog is shown. An equal or lower value
                                    // returns here.
                                    return;
                                }
                                new MaterialDialog.Builder(context)
                                        .title(String.format(context.getString(R.string.update_available), name))
                                        .content(version.optString("changes"))
                                        .positiveText(R.string.update_download)
                                        .negativeText(R.string.update_later)
                                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                                            @Override
                                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                                WebLauncher.Open(context, url);
                                            }
                                        })
                                        .show();
                            } catch (Exception ex) {
                                // No answer or nothing newer: nothing to offer.
                            }
                        }
                    });
        }
    }
}
