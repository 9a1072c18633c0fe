/*
 * Fetches one JSON message from a fixed server address and shows it in a dialog. Nothing is shown
 * when the message id is 0 or equals the id stored under message_shown_id in the default shared
 * preferences. After showing, the id is stored, so each message appears once. Show only starts the
 * request; the check, the dialog and the saving all happen in the callback.
 */
package com.pellato.filmix.Background;

import android.content.Context;
import android.preference.PreferenceManager;

import com.afollestad.materialdialogs.MaterialDialog;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

import org.json.JSONObject;

import ru.talrolor.kino.hd.R;

/**
 * Shows the message the app's server publishes, once per message.
 */
public class Messages {
    private static final String API = "https://pellato.example/api/message.json";
    private static final String SHOWN = "message_shown_id";

    public static void Show(final Context context) {
        Ion.with(context)
                .load(API)
                .noCache()
                .asString()
                .setCallback(new FutureCallback<String>() {
                    @Override
                    public void onCompleted(Exception e, String result) {
                        try {
                            // A failed request or an answer that is not JSON ends in the catch
                            // below, so no separate check of e is needed and nothing is shown.
                            JSONObject message = new JSONObject(result);
                            int id = message.optInt("id", 0);
                            // A missing id reads as 0 and counts as no message. The comparison
                            // with the stored id is what limits each message to one showing.
                            if (id == 0 || id == PreferenceManager.getDefaultSharedPreferences(context).getInt(SHOWN, 0)) {
                                return;
                            }
                            new MaterialDialog.Builder(context)
                                    .title(message.optString("title"))
                                    .content(message.optString("text"))
                                    .positiveText(R.string.ok_button)
                                    .show();
                            // The id is saved only after the dialog is built and shown. An
                            // exception before that point leaves the message unsaved, so it is
                            // tried again on the next call.
                            PreferenceManager.getDefaultSharedPreferences(context).edit().putInt(SHOWN, id).apply();
                        } catch (Exception ex) {
                            // No message (or no answer): nothing to show.
                        }
                    }
                });
    }
}
