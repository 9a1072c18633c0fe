/*
 * Adapts JSON strings into notification rows. Each getView call parses one item, shows its title
 * with HTML decoded and its date as given, and picks the icon by type. Any parse failure or
 * missing key blanks the texts instead of breaking the list.
 */
package com.pellato.filmix.Adapters;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import org.json.JSONObject;

import ru.talrolor.kino.hd.R;

/**
 * Rows of the notifications screen. Each item is a JSON string with "date", "title" (HTML) and
 * "type" ("new_episode" or "comm_like").
 */
public class Notifications extends ArrayAdapter<String> {

    private final Context context;
    private final String[] values;

    public Notifications(Context context, String[] values) {
        super(context, R.layout.notification_row, values);
        this.context = context;
        this.values = values;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        if (row == null) {
            row = LayoutInflater.from(context).inflate(R.layout.notification_row, parent, false);
        }
        TextView title = row.findViewById(R.id.notification_row_title);
        TextView date = row.findViewById(R.id.notification_row_date);
        ImageView icon = row.findViewById(R.id.notification_row_icon);
        try {
            JSONObject item = new JSONObject(values[position]);
            title.setText(Html.fromHtml(item.getString("title")));
            date.setText(item.getString("date"));
            // Any type other than comm_like, including an unknown or misspelt one, gets the
            // new-episode icon.
            if (item.getString("type").equals("comm_like")) {
                icon.setImageResource(R.drawable.notification_comm_like);
            } else {
                icon.setImageResource(R.drawable.notification_new_episode);
            }
        } catch (Exception e) {
            // The icon is not touched on failure, so a recycled row keeps the icon of the item it
            // showed before while its texts are cleared.
            title.setText("");
            date.setText("");
        }
        return row;
    }
}
