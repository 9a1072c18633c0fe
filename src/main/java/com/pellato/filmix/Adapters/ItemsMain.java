/*
 * Adapts article-block HTML strings into list rows showing a poster, a title and an info line. Cut
 * is the scraper this class shares with ItemsGrid. It finds a marker, takes the text up to the
 * next end string, decodes entities and trims. getView applies Cut with fixed markers and loads
 * the poster only while images are enabled.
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

import com.squareup.picasso.Picasso;

import ru.talrolor.kino.hd.Helpers.Settings;
import ru.talrolor.kino.hd.R;

/**
 * Rows of the main catalogue list. Each item is one article block of the catalogue page: its
 * poster, its title and a line with the year, genres and quality.
 */
public class ItemsMain extends ArrayAdapter<String> {

    private final Context context;
    private final String[] values;

    public ItemsMain(Context context, String[] values) {
        super(context, R.layout.filmix_main_item, values);
        this.context = context;
        this.values = values;
    }

    /** The text between marker and the next end character, HTML entities decoded; "" if absent. */
    static String Cut(String article, String marker, String end) {
        // Only the first occurrence of marker counts. For example, with marker <div
        // class="quality"> and end <, a block containing <div class="quality">HD</div> leaves rest
        // as HD</div>, right is 2, and the result is HD. When end never occurs, the whole rest is
        // kept.
        int left = article.indexOf(marker);
        if (left < 0) {
            return "";
        }
        String rest = article.substring(left + marker.length());
        int right = rest.indexOf(end);
        return Html.fromHtml(right < 0 ? rest : rest.substring(0, right)).toString().trim();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        if (row == null) {
            row = LayoutInflater.from(context).inflate(R.layout.filmix_main_item, parent, false);
        }
        String article = values[position];
        ((TextView) row.findViewById(R.id.main_item_title)).setText(Cut(article, "itemprop=\"name\" content=\"", "\""));
        // Info and quality each stop at the next tag, so only their first text run is used.
        String info = Cut(article, "<div class=\"item-info\">", "<");
        String quality = Cut(article, "<div class=\"quality\">", "<");
        ((TextView) row.findViewById(R.id.main_item_info)).setText(quality.isEmpty() ? info : info + " · " + quality);
        ImageView poster = row.findViewById(R.id.main_item_poster);
        // As in the grid, visibility is set on both branches so a recycled row cannot keep a
        // hidden or shown poster from its last item.
        if (Settings.DISABLE_IMAGES.get(context)) {
            poster.setVisibility(View.GONE);
        } else {
            poster.setVisibility(View.VISIBLE);
            Picasso.with(context).load(Cut(article, "<img src=\"", "\"")).placeholder(R.drawable.null_poster).into(poster);
        }
        return row;
    }
}
