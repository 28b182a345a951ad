/*
 * Sizes a blank view to sit under the status bar. After normal measuring, its height becomes the
 * top system-window inset, at least 24 dp, plus 16 dp. The measured width is kept.
 */
package com.fenlerel.android.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.WindowInsets;

import androidx.annotation.Nullable;

import app.util.DisplayUtils;

public class TopInsetView extends View {

    public TopInsetView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public TopInsetView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        WindowInsets insets = getRootWindowInsets();
        // Insets are null while the view is not attached, so the height from super.onMeasure stays
        // until a later measure pass.
        if (insets != null) {
            int statusBarSize = insets.getSystemWindowInsetTop();
            int searchBarSize = DisplayUtils.dpToPixels(16f);

            setMeasuredDimension(getMeasuredWidth(),
                    Math.max(statusBarSize, DisplayUtils.dpToPixels(24f)) + searchBarSize);
        }
    }
}
