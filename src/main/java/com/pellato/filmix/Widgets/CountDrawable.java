/*
 * Draws a filled circle with a count in it, sized from the drawable's bounds. setCount stores the
 * text and whether to draw, then invalidates so the host redraws. draw returns early while the
 * badge is hidden. Strings longer than two characters get a slightly larger circle and are drawn
 * as "99+".
 */
package com.pellato.filmix.Widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;

import ru.talrolor.kino.hd.R;

/**
 * Badge with the unread count, drawn in the top right corner of the layer it replaces. Nothing is
 * drawn for a count of 0.
 */
public class CountDrawable extends Drawable {

    private final Paint mBadgePaint;
    private final Paint mTextPaint;
    private final Rect mTxtRect = new Rect();
    /**
     * Empty until setCount runs; mWillDraw starts false, so nothing is drawn before the first
     * call.
     */
    private String mCount = "";
    private boolean mWillDraw;

    public CountDrawable(Context context) {
        mBadgePaint = new Paint();
        mBadgePaint.setColor(ContextCompat.getColor(context, R.color.badge_background));
        mBadgePaint.setAntiAlias(true);
        mBadgePaint.setStyle(Paint.Style.FILL);

        mTextPaint = new Paint();
        mTextPaint.setColor(ContextCompat.getColor(context, R.color.badge_text));
        mTextPaint.setTypeface(Typeface.DEFAULT_BOLD);
        mTextPaint.setTextSize(context.getResources().getDimension(R.dimen.badge_count_textsize));
        mTextPaint.setAntiAlias(true);
        mTextPaint.setTextAlign(Paint.Align.CENTER);
    }

    @Override
    public void draw(Canvas canvas) {
        if (!mWillDraw) {
            return;
        }
        Rect bounds = getBounds();
        float width = bounds.right - bounds.left;
        float height = bounds.bottom - bounds.top;
        // The circle sits in the top right quarter of the icon.
        float radius = ((Math.max(width, height) / 2)) / 2;
        float centerX = (width - radius - 1) + 5;
        float centerY = radius - 5;
        if (mCount.length() <= 2) {
            canvas.drawCircle(centerX, centerY, (int) (radius + 5.5), mBadgePaint);
        } else {
            canvas.drawCircle(centerX, centerY, (int) (radius + 6.5), mBadgePaint);
        }
        // The baseline is lowered by half the measured text height, which puts the middle of the
        // glyphs at centerY.
        mTextPaint.getTextBounds(mCount, 0, mCount.length(), mTxtRect);
        float textHeight = mTxtRect.bottom - mTxtRect.top;
        float textY = centerY + (textHeight / 2f);
        // The string length is checked, not its value: "100" and "1234" both show "99+", while any
        // string of up to two characters is drawn as is.
        if (mCount.length() > 2) {
            canvas.drawText("99+", centerX, textY, mTextPaint);
        } else {
            canvas.drawText(mCount, centerX, textY, mTextPaint);
        }
    }

    /** Sets the count shown, as the server sends it; "0" hides the badge. */
    public void setCount(String count) {
        mCount = count;
        // Only the string "0" (case ignored) hides the badge; any other string draws. count must
        // not be null.
        mWillDraw = !count.equalsIgnoreCase("0");
        invalidateSelf();
    }

    /**
     * Alpha and colour filters are ignored; the paints keep their resource colours.
     */
    @Override
    public void setAlpha(int alpha) {
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
    }

    @Override
    public int getOpacity() {
        return PixelFormat.UNKNOWN;
    }
}
