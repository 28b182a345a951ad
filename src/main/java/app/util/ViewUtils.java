package app.util;

import android.app.Activity;
import android.app.ActivityOptions;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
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

    public static boolean show(View v) {
        return showView(v);
    }

    public static boolean hide(View v) {
        return hideView(v);
    }

    /**
     * The full-screen flag of the current activity's window, 0 without an activity. Dialogs take
     * it over, and a change means they must be laid out again.
     */
    public static int getFullscreenFlag() {
        Activity activity = BaseApplication.getInstance().getCurrentActivity();
        if (activity == null) {
            return 0;
        }
        return activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN;
    }

    /**
     * Makes a dialog window full-screen exactly when the activity below it is, so the status bar
     * does not come back while the dialog is open.
     */
    public static void applyWindowFlags(Window window) {
        window.setFlags(getFullscreenFlag(), WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    public static void configureWindow(Window window) {
        applyWindowFlags(window);
    }

    /**
     * On Chrome OS, where windows float, an activity started without options opens over the
     * window of the given one. Otherwise the options are returned as they are.
     */
    public static Bundle adjustOptions(Activity activity, Bundle options) {
        if (options != null || activity == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.N
                || !DeviceUtils.isChromeOs()) {
            return options;
        }
        View decor = activity.getWindow().getDecorView();
        int[] location = new int[2];
        decor.getLocationOnScreen(location);
        Rect bounds = new Rect(location[0], location[1],
                location[0] + decor.getWidth(), location[1] + decor.getHeight());
        return ActivityOptions.makeBasic().setLaunchBounds(bounds).toBundle();
    }
}
