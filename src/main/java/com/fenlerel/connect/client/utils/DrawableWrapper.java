/*
 * Drawable that passes drawing, sizing, opacity, bounds and paint settings to a replaceable
 * wrapped drawable, and acts as an empty transparent drawable while none is set. setWrapped swaps
 * the target and keeps the wrapper's current bounds. Paint settings are passed straight through
 * and not stored, so a drawable set later does not inherit earlier alpha, color filter or dither
 * values.
 */
package com.fenlerel.connect.client.utils;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

public class DrawableWrapper extends Drawable {

    /**
     * The wrapped {@link Drawable}.
     */
    private Drawable drawable;

    /**
     * Indicates whether this state has been mutated or not.
     */
    private boolean mutated;

    /**
     * @param drawable The wrapped drawable
     */
    public DrawableWrapper(final Drawable drawable) {
        this.drawable = drawable;
    }

    /**
     * Sets the wrapped {@link Drawable}. The current {@link Drawable}'s bounds will be transferred to
     * the <code>drawable</code>.
     *
     * @param drawable See above.
     */
    public void setWrapped(final Drawable drawable) {

        // Wrapping itself would make draw and the other forwarding methods call themselves without
        // end.
        if (drawable == this) {
            // ignore
            return;
        }

        // Bounds are read before the swap so the new drawable takes the wrapper's current bounds.
        // A null argument simply leaves nothing to draw.
        final Rect bounds = getBounds();

        this.drawable = drawable;

        if (drawable != null) {
            this.drawable.setBounds(bounds);
        }

        // invalidate
        invalidateSelf();
    }

    @Override
    public void draw(final Canvas canvas) {
        if (drawable != null) {
            drawable.draw(canvas);
        }
    }

    @Override
    public int getIntrinsicHeight() {
        // -1 is the Drawable convention for having no intrinsic size.
        return drawable != null ? drawable.getIntrinsicHeight() : -1;
    }

    @Override
    public int getIntrinsicWidth() {
        return drawable != null ? drawable.getIntrinsicWidth() : -1;
    }

    @Override
    public int getOpacity() {
        return drawable != null ? drawable.getOpacity() : PixelFormat.TRANSPARENT;
    }

    @Override
    public void invalidateSelf() {
        super.invalidateSelf();

        if (drawable != null) {
            drawable.invalidateSelf();
        }
    }

    @Override
    public Drawable mutate() {
        // Runs at most once, and only when the superclass mutate returns this wrapper. The mutated
        // flag then stops later calls from mutating the wrapped drawable again.
        if (drawable != null && !mutated && super.mutate() == this) {
            drawable.mutate();
            mutated = true;
        }
        return this;
    }

    @Override
    public void setAlpha(final int alpha) {
        if (drawable != null) {
            drawable.setAlpha(alpha);
        }
    }

    @Override
    public void setBounds(final int left, final int top, final int right, final int bottom) {
        super.setBounds(left, top, right, bottom);
        if (drawable != null) {
            drawable.setBounds(left, top, right, bottom);
        }
    }

    @Override
    public void setColorFilter(final ColorFilter cf) {
        if (drawable != null) {
            drawable.setColorFilter(cf);
        }
    }

    @Override
    public void setDither(final boolean dither) {
        if (drawable != null) {
            drawable.setDither(dither);
        }
    }

    @Override
    public void setFilterBitmap(final boolean filter) {
        if (drawable != null) {
            drawable.setFilterBitmap(filter);
        }
    }

    @Override
    public void setBounds(final Rect bounds) {
        super.setBounds(bounds);
        if (drawable != null) {
            drawable.setBounds(bounds);
        }
    }
}
