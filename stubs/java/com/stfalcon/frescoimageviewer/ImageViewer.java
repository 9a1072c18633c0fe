/*
 * Only the start item is shown, unpaged, and items become URLs by String.valueOf; the library
 * pages all items and takes a formatter.
 */
package com.stfalcon.frescoimageviewer;

import android.app.Dialog;
import android.content.Context;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;

import java.util.List;

/**
 * Stand-in for the frescoimageviewer library (not served by any repository here): shows the
 * image at the start position full screen in a dialog, loaded by Picasso.
 */
public class ImageViewer {
    private final Dialog dialog;

    private ImageViewer(Builder<?> builder) {
        String url = String.valueOf(builder.images.get(builder.startPosition));
        ImageView image = new ImageView(builder.context);
        image.setContentDescription(url);
        dialog = new Dialog(builder.context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        dialog.setContentView(image);
        Picasso.with(builder.context).load(url).into(image);
    }

    public static class Builder<T> {
        private final Context context;
        private final List<T> images;
        private int startPosition;

        public Builder(Context context, List<T> images) {
            this.context = context;
            this.images = images;
        }

        public Builder<T> setStartPosition(int position) {
            startPosition = position;
            return this;
        }

        public ImageViewer show() {
            ImageViewer viewer = new ImageViewer(this);
            viewer.dialog.show();
            return viewer;
        }
    }
}
