package app.util;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Interpolator;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.content.ContextCompat;
import androidx.interpolator.view.animation.FastOutSlowInInterpolator;

import app.context.BaseApplication;

public abstract class ViewUtils {
    public static final Interpolator fastOutSlowIn = new FastOutSlowInInterpolator();

    // When needed, prepend a BIDI specifier.
    public static String formatTextForLayout(TextView textView, String text, boolean fixBiDi) {
        // Direction comes from the application configuration, not from the view's own context.
        Resources rsc = BaseApplication.getInstance().getResources();
        Configuration cfg = rsc.getConfiguration();

        // Left-to-right layouts leave text and gravity untouched.
        if (cfg.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) {
            if (fixBiDi) {
                // U+200E is the left-to-right mark, so text that opens with neutral characters
                // still runs left to right.
                text = "\u200E" + text;
            }
            textView.setGravity(Gravity.END);
        }

        return text;
    }

    public static Activity getActivity(Context context) {
        // Unwraps nested ContextWrapper layers; a null or non-wrapper context gives null.
        while (!(context instanceof Activity)) {
            if (context instanceof ContextWrapper) {
                context = ((ContextWrapper) context).getBaseContext();
            } else {
                return null;
            }
        }
        return (Activity) context;
    }

    /**
     * Null-safe version of {@code getVisibility()} + {@code setVisibility(View.GONE)}.
     *
     * @return true if the visibility was changed
     */
    public static boolean hideView(View v) {
        // Returns true only when the visibility actually changed.
        if (v != null && v.getVisibility() != View.GONE) {
            v.setVisibility(View.GONE);
            return true;
        }
        return false;
    }

    /**
     * Null-safe version of {@code getVisibility()} + {@code setVisibility(View.VISIBLE)}.
     *
     * @return true if the visibility was changed
     */
    public static boolean showView(View v) {
        if (v != null && v.getVisibility() != View.VISIBLE) {
            v.setVisibility(View.VISIBLE);
            return true;
        }
        return false;
    }

    /**
     * Sets the image, tinted with the given color resource when {@code tintId} is not 0
     */
    public static void setTintedImage(ImageView imageView, int drawableId, int tintId) {
        Context ctx = imageView.getContext();
        Drawable icon = AppCompatResources.getDrawable(ctx, drawableId);
        if (tintId != 0) {
            int color = ContextCompat.getColor(ctx, tintId);
            // mutate() keeps the tint from reaching other users of the same drawable state; SRC_IN
            // recolors while keeping alpha.
            icon.mutate().setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }

        imageView.setImageDrawable(icon);
    }
}
