/*
 * Adapts an array of raw article-block HTML strings into grid cells. getView reuses or inflates a
 * cell and takes the title and poster address out of the block with ItemsMain.Cut. The title is
 * the content attribute that follows itemprop="name". Picasso loads the poster unless the
 * DISABLE_IMAGES setting hides it.
 */
package com.pellato.filmix.Adapters;

import android.content.Context;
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
 * Cells of the main catalogue grid: the poster and the title of each article block.
 */
public class ItemsGrid extends ArrayAdapter<String> {

    private final Context context;
    private final String[] values;

    public ItemsGrid(Context context, String[] values) {
        super(context, R.layout.filmix_grid_item, values);
        this.context = context;
        this.values = values;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled convertView is reused as it is and only a null one is inflated, so every view
        // below must be set again on each call.
        View cell = convertView;
        if (cell == null) {
            cell = LayoutInflater.from(context).inflate(R.layout.filmix_grid_item, parent, false);
        }
        String article = values[position];
        ((TextView) cell.findViewById(R.id.grid_item_title)).setText(ItemsMain.Cut(article, "itemprop=\"name\" content=\"", "\""));
        ImageView poster = cell.findViewById(R.id.grid_item_poster);
        // Visibility is set on both branches because a recycled cell may still be in the other
        // state.
        if (Settings.DISABLE_IMAGES.get(context)) {
            poster.setVisibility(View.GONE);
        } else {
            poster.setVisibility(View.VISIBLE);
            Picasso.with(context).load(ItemsMain.Cut(article, "<img src=\"", "\"")).placeholder(R.drawable.null_poster).into(poster);
        }
        return cell;
    }
}
