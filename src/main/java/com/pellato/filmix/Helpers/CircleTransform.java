/*
 * A Picasso transformation that cuts the centred square out of the source bitmap. It paints that
 * square as an anti-aliased circle on a new ARGB bitmap of the same side, leaving the corners
 * transparent.
 */
package com.pellato.filmix.Helpers;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;

import com.squareup.picasso.Transformation;

/**
 * Crops the middle square of a bitmap to a circle (avatars, shortcut icons).
 */
public class CircleTransform implements Transformation {
    @Override
    public Bitmap transform(Bitmap source) {
        int size = Math.min(source.getWidth(), source.getHeight());
        // For example, a 300x200 bitmap gives size 200 and a crop that starts at x 50, y 0.
        Bitmap squared = Bitmap.createBitmap(source, (source.getWidth() - size) / 2, (source.getHeight() - size) / 2, size, size);
        Bitmap result = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Paint paint = new Paint();
        paint.setShader(new BitmapShader(squared, BitmapShader.TileMode.CLAMP, BitmapShader.TileMode.CLAMP));
        paint.setAntiAlias(true);
        float r = size / 2f;
        new Canvas(result).drawCircle(r, r, r, paint);
        // Picasso expects the source to be recycled when a transformation returns a new bitmap.
        // The crop is recycled as well, unless createBitmap handed back the source itself.
        if (squared != source) squared.recycle();
        source.recycle();
        return result;
    }

    @Override
    public String key() {
        // The key is constant because the result depends only on the input bitmap; Picasso
        // includes it in its cache keys.
        return "circle";
    }
}
