/*
 * Crops a centred source rectangle out of one bitmap and stretches it onto the drawable's bounds,
 * so they are filled without distortion. Alpha and colour filter are kept in the single Paint that
 * every draw uses.
 */
package com.fenlerel.connect.client.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * Draws the bitmap scaled to cover its bounds, centred; what sticks out is cut off.
 */
public class CoverBitmapDrawable extends Drawable {
    private final Bitmap bitmap;
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);

    public CoverBitmapDrawable(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        // The part of the bitmap with the bounds' aspect ratio, centred.
        float scale = Math.max((float) bounds.width() / bitmap.getWidth(), (float) bounds.height() / bitmap.getHeight());
        // For example, bounds of 200x100 on a 400x400 bitmap give scale = max(0.5, 0.25) = 0.5, so
        // the source is 400x200 and starts at left 0, top 100.
        int width = Math.round(bounds.width() / scale);
        int height = Math.round(bounds.height() / scale);
        // When the leftover is odd, the integer division puts the extra pixel on the right or
        // bottom.
        int left = (bitmap.getWidth() - width) / 2;
        int top = (bitmap.getHeight() - height) / 2;
        canvas.drawBitmap(bitmap, new Rect(left, top, left + width, top + height), bounds, paint);
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return bitmap.hasAlpha() ? PixelFormat.TRANSLUCENT : PixelFormat.OPAQUE;
    }

    @Override
    public int getIntrinsicWidth() {
        return bitmap.getWidth();
    }

    @Override
    public int getIntrinsicHeight() {
        return bitmap.getHeight();
    }
}
