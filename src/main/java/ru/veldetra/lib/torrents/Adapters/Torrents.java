/*
 * List adapter for torrent search rows. Each item is a JSON string from Json.Get, decoded again
 * each time its row is drawn. A passed-in view is reused, and a new row is inflated only when none
 * is given.
 */
package ru.veldetra.lib.torrents.Adapters;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import org.json.JSONObject;

import ru.talrolor.kino.hd.R;

/**
 * Rows of the torrent search: each item is the JSON made by Json.Get.
 */
public class Torrents extends ArrayAdapter<String> {
    private final Activity activity;

    public Torrents(Activity activity, String[] rows) {
        super(activity, R.layout.torrent_row, rows);
        this.activity = activity;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        if (view == null) {
            view = activity.getLayoutInflater().inflate(R.layout.torrent_row, parent, false);
        }
        try {
            // The value under "a" goes to the size view, and "b" and "c" are joined with " / " for
            // the peers view. A malformed item or a missing key throws, and filling stops at that
            // field.
            JSONObject j = new JSONObject(getItem(position));
            ((TextView) view.findViewById(R.id.torrent_name)).setText(j.getString("name"));
            ((TextView) view.findViewById(R.id.torrent_size)).setText(j.getString("a"));
            ((TextView) view.findViewById(R.id.torrent_peers)).setText(j.getString("b") + " / " + j.getString("c"));
            ((TextView) view.findViewById(R.id.torrent_server)).setText(j.getString("server"));
        } catch (Exception ignored) {
        }
        return view;
    }
}
