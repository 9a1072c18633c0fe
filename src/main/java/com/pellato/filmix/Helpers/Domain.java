/*
 * Keeps the Filmix base address taken from Settings. Get trims the stored value and strips every
 * trailing slash, so callers can append paths that begin with a slash. Check makes one request to
 * that address and shows a dialog only when the request fails. The dialog's positive button opens
 * the settings_4 screen, and its negative button just closes it.
 */
package com.pellato.filmix.Helpers;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

import net.pellato.Views.Settings.settings_4;

import ru.talrolor.kino.hd.Helpers.Settings;
import ru.talrolor.kino.hd.R;

/**
 * The Filmix site's address.
 */
public class Domain {

    /** The stored Filmix domain, scheme included, without a trailing slash. */
    public static String Get(Context context) {
        String domain = Settings.DEFAULT_FILMIX_DOMAIN.get(context).trim();
        // The loop removes any number of trailing slashes. A stored value ending in two slashes
        // and a space first loses the space to trim, then both slashes here.
        while (domain.endsWith("/")) {
            domain = domain.substring(0, domain.length() - 1);
        }
        return domain;
    }

    /** Checks that the stored domain answers; when it does not, offers the domain settings. */
    public static void Check(final Context context) {
        Ion.with(context)
                .load(Get(context))
                .noCache()
                .asString()
                .setCallback(new FutureCallback<String>() {
                    @Override
                    public void onCompleted(Exception e, String result) {
                        // Only an exception from the request counts as failure; the content of the
                        // answer is never inspected.
                        if (e == null) {
                            return;
                        }
                        new MaterialDialog.Builder(context)
                                .title(R.string.domain_error_title)
                                .content(R.string.domain_error_text)
                                .positiveText(R.string.domain_error_settings)
                                .negativeText(R.string.domain_error_cancel)
                                .onPositive(new MaterialDialog.SingleButtonCallback() {
                                    @Override
                                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                        // The settings screen is started from the same context
                                        // that was passed to Check.
                                        context.startActivity(new Intent(context, settings_4.class));
                                    }
                                })
                                .show();
                    }
                });
    }
}
