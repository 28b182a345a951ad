/*
 * Draws a bitmap clipped to a circle centred in the drawable's bounds. It scales the bitmap to
 * cover those bounds without distortion and crops whatever falls outside the circle. The
 * constructors fix the size reported to layout, and draw recomputes the scaling from the current
 * bounds on each call, so nothing is cached between draws.
 */
package com.fenlerel.connect.client.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

import app.util.DisplayUtils;

public class CircularBitmapDrawable extends Drawable {
    private Bitmap bitmap;
    private int intrinsicWidth = DisplayUtils.dpToPixels(75f);
    private int intrinsicHeight;

    /**
     * A null fallback gives an intrinsic size of 0 by 0. Otherwise the fallback's own intrinsic
     * size is copied, so the circle takes the same layout size as the placeholder.
     */
    public CircularBitmapDrawable(Bitmap bitmap, Drawable fallback) {
        this(bitmap, fallback == null ? 0 : fallback.getIntrinsicWidth(),
                fallback == null ? 0 : fallback.getIntrinsicHeight());
    }

    public CircularBitmapDrawable(Bitmap bitmap, int intrinsicWidth, int intrinsicHeight) {
        this.bitmap = bitmap;
        this.intrinsicWidth = intrinsicWidth;
        this.intrinsicHeight = intrinsicHeight;
    }

    /**
     * The bitmap must be non-null here, since its width and height are read directly.
     */
    public void draw(Canvas canvas) {
        float width, height;
        int bitmapWidth = bitmap.getWidth();
        int bitmapHeight = bitmap.getHeight();
        // Picks a cover fit: when the bitmap is relatively wider than the bounds, its height is
        // matched and its width overflows. For a 200x100 bitmap in 100x100 bounds, 2 > 1, so
        // height = 100 and width = 200*100/100 = 200, centred from centerX-100 to centerX+100.
        if ((float) bitmapWidth / (float) bitmapHeight > (float) getBounds().width()
                / (float) getBounds().height()) {
            height = getBounds().height();
            width = bitmapWidth * height / bitmapHeight;
        } else {
            width = getBounds().width();
            height = bitmapHeight * width / bitmapWidth;
        }

        RectF dst = new RectF(getBounds().centerX() - width / 2, getBounds().centerY() - height / 2,
                getBounds().centerX() + width / 2, getBounds().centerY() + height / 2);
        RectF src = new RectF(0, 0, bitmapWidth, bitmapHeight);

        Matrix m = new Matrix();
        // Mapping the source rectangle's four corners onto those of dst gives the scale plus
        // translation that places the shader's image at dst.
        m.setPolyToPoly(new float[]{src.left, src.top, src.right, src.top, src.right, src.bottom,
                src.left, src.bottom, // src
        }, 0, new float[]{dst.left, dst.top, dst.right, dst.top, dst.right, dst.bottom, dst.left,
                dst.bottom, // dst
        }, 0, 4);

        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);
        paint.setShader(new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        paint.getShader().setLocalMatrix(m);

        // The radius uses integer division, so odd sizes round down: 101 by 101 bounds give a
        // radius of 50.
        canvas.drawCircle(getBounds().centerX(), getBounds().centerY(),
                Math.min(getBounds().width(), getBounds().height()) / 2, paint);
    }

    public void setAlpha(int i) {

    }

    public void setColorFilter(ColorFilter colorFilter) {

    }

    /**
     * Translucent because the corners outside the circle are left undrawn.
     */
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    public int getIntrinsicHeight() {
        return intrinsicHeight;
    }

    public int getIntrinsicWidth() {
        return intrinsicWidth;
    }
}
