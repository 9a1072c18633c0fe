/*
 * Sends the logged-in user's list changes to the Filmix domain from Domain.Get. Each request
 * carries the stored login cookies from Auth.GetCookies, a user agent from AnyHelper and the
 * XMLHttpRequest header. Favourites sends a GET with the action in the query; WatchLater sends a
 * POST with form fields. Both report through a toast. Success means only that the request
 * completed without an exception, because the answer body is never read.
 */
package com.pellato.filmix.Framework;

import android.content.Context;
import android.widget.Toast;

import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.pellato.filmix.Helpers.Auth;
import com.pellato.filmix.Helpers.Domain;

import ru.talrolor.kino.hd.Helpers.AnyHelper;
import ru.talrolor.kino.hd.R;

/**
 * The logged-in user's lists kept on the site: favourites and watch-later.
 */
public class Sync {

    /** action "plus" adds the film to the site's favourites, "minus" removes it. */
    public static void Favourites(final Context context, final String action, String id) {
        // The query asks for the Filmix skin with alert=0. The result string is ignored and only
        // the exception decides which toast appears.
        Ion.with(context)
                .load(Domain.Get(context) + "/engine/ajax/favorites.php?fav_id=" + id + "&action=" + action + "&skin=Filmix&alert=0")
                .noCache()
                .addHeader("Cookie", Auth.GetCookies(context))
                .addHeader("User-Agent", AnyHelper.RNDUserAgent(context))
                .addHeader("X-Requested-With", "XMLHttpRequest")
                .asString()
                .setCallback(new FutureCallback<String>() {
                    @Override
                    public void onCompleted(Exception e, String result) {
                        if (e == null) {
                            // Any action other than plus is reported as a removal, so a wrong
                            // action string still shows the removal toast.
                            Toast.makeText(context, action.equals("plus") ? R.string.item_is_added_favs : R.string.fav_is_deleted, Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(context, R.string.sync_error, Toast.LENGTH_SHORT).show();
                        }
                    }
                });
    }

    /** action "add" puts the film on the site's watch-later list, "rm" takes it off. */
    public static void WatchLater(final Context context, final String action, String id) {
        // The film id and the action go as form body parameters of a POST, not in the query.
        Ion.with(context)
                .load("POST", Domain.Get(context) + "/api/movies/watch_later")
                .noCache()
                .addHeader("Cookie", Auth.GetCookies(context))
                .addHeader("User-Agent", AnyHelper.RNDUserAgent(context))
                .addHeader("X-Requested-With", "XMLHttpRequest")
                .setBodyParameter("post_id", id)
                .setBodyParameter("action", action)
                .asString()
                .setCallback(new FutureCallback<String>() {
                    @Override
                    public void onCompleted(Exception e, String result) {
                        if (e == null) {
                            // Likewise, any action other than add is reported as a removal.
                            Toast.makeText(context, action.equals("add") ? R.string.watch_later_added : R.string.watch_later_removed, Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(context, R.string.sync_error, Toast.LENGTH_SHORT).show();
                        }
                    }
                });
    }
}
