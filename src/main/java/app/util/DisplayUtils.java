package app.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Point;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Window;
import android.view.WindowManager;

/**
 * Screen size classes and dp/px conversion. Conversions without a context use the metrics of the
 * device display.
 */
public abstract class DisplayUtils {
    // Smallest width from which a screen counts as a tablet, as in the sw600dp resource qualifier
    private static final int TABLET_MIN_WIDTH_DP = 600;

    private static DisplayMetrics getMetrics() {
        return Resources.getSystem().getDisplayMetrics();
    }

    public static float dpToPx(float dp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getMetrics());
    }

    public static float dp(float dp) {
        return dpToPx(dp);
    }

    /**
     * Rounded to whole pixels: 50dp at density 2.625 gives 131.
     */
    public static int dpToPixels(float dp) {
        return Math.round(dpToPx(dp));
    }

    public static int pxToDp(int px) {
        return Math.round(px / getMetrics().density);
    }

    public static boolean isTablet(Context context) {
        return context.getResources().getConfiguration().smallestScreenWidthDp >= TABLET_MIN_WIDTH_DP;
    }

    public static boolean isTablet() {
        return Resources.getSystem().getConfiguration().smallestScreenWidthDp >= TABLET_MIN_WIDTH_DP;
    }

    public static boolean isPhone(Context context) {
        return !isTablet(context);
    }

    /**
     * Phones show dialogs over the whole screen.
     */
    public static boolean useFullScreenLayout() {
        return !isTablet();
    }

    /**
     * Screen size class large (at least 480x640dp) or more; with xlarge only extra-large
     * (720x960dp) screens count.
     */
    public static boolean isLargeScreen(Context context, boolean xlarge) {
        int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= (xlarge ? Configuration.SCREENLAYOUT_SIZE_XLARGE : Configuration.SCREENLAYOUT_SIZE_LARGE);
    }

    public static boolean isLargeScreen(Context context) {
        return isLargeScreen(context, false);
    }

    /**
     * A window at least 600dp wide on a screen that is not large, e.g. a phone in landscape.
     */
    public static boolean isMediumScreen(Context context) {
        return !isLargeScreen(context) && context.getResources().getConfiguration().screenWidthDp >= TABLET_MIN_WIDTH_DP;
    }

    public static boolean isMultiWindowed(Activity activity) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && activity.isInMultiWindowMode();
    }

    /**
     * Size in pixels of the display area the app can use.
     */
    public static Point getScreenSize(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Point size = new Point();
        wm.getDefaultDisplay().getSize(size);
        return size;
    }

    /**
     * Full-screen window that keeps the screen on, for the camera screens.
     */
    public static void setupWindow(Window window) {
        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * Phones keep the activity in portrait.
     */
    public static void setupActivity(Activity activity) {
        if (isPhone(activity)) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    /**
     * True when the activity is the root of its task, e.g. started from a launcher shortcut, so
     * back would leave the app.
     */
    public static boolean shouldHandleBack(Activity activity) {
        return activity.isTaskRoot();
    }

    /**
     * Opens the app's launcher screen instead of leaving the app.
     */
    public static void handleBack(Activity activity) {
        Intent intent = activity.getPackageManager().getLaunchIntentForPackage(activity.getPackageName());
        if (intent != null) {
            activity.startActivity(intent);
        }
    }
}
