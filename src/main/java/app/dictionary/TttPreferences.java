package app.dictionary;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.provider.Settings;

import com.fenlerel.msdict.viewer.R;

/**
 * Tap-to-translate settings, in the same store as TtsPreferences (isEnabled, getPromptType). From
 * Android 10 on, the floating button switch chooses the mode; before, the prompt type does.
 */
public abstract class TttPreferences extends TtsPreferences {

    private static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences("TTT_PREFS", Context.MODE_PRIVATE);
    }

    /**
     * Drawing over other apps, which the floating button needs from Android 10 on.
     */
    public static boolean isAllowed(Context context) {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.Q || Settings.canDrawOverlays(context);
    }

    /**
     * Switched on and allowed to run.
     */
    public static boolean isActive(Context context) {
        return isEnabled(context) && isAllowed(context);
    }

    public static void setEnabled(Context context, boolean enabled) {
        getPrefs(context).edit().putBoolean("PREFS_KEY_ENABLED", enabled).apply();
    }

    public static void setTranslateEnabled(Context context, boolean enabled) {
        setEnabled(context, enabled);
    }

    public static boolean isCircleEnabled(Context context) {
        return getPrefs(context).getBoolean("PREFS_CIRCLE_ENABLED", true);
    }

    public static void setCircleEnabled(Context context, boolean enabled) {
        getPrefs(context).edit().putBoolean("PREFS_CIRCLE_ENABLED", enabled).apply();
    }

    public static void setPromptType(Context context, String promptType) {
        getPrefs(context).edit().putString("PREFS_PROMPT_TYPE", promptType).apply();
    }

    /**
     * The prompt used when a word is copied: a value of ttt_mode_popup or ttt_mode_immediate.
     */
    public static String getMode(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return context.getString(isCircleEnabled(context) ? R.string.ttt_mode_popup : R.string.ttt_mode_immediate);
        }
        return getPromptType(context);
    }

    /**
     * Set while the app waits for the overlay permission to switch tap-to-translate on.
     */
    public static boolean isOverlayRequestPending(Context context) {
        return getPrefs(context).getBoolean("PREFS_PENDING_ENABLE", false);
    }

    public static void setOverlayRequestPending(Context context, boolean pending) {
        getPrefs(context).edit().putBoolean("PREFS_PENDING_ENABLE", pending).apply();
    }

    public static void setPendingEnable(Context context, boolean pending) {
        setOverlayRequestPending(context, pending);
    }

    /**
     * Stores the defaults that are still unset, so later reads find them.
     */
    public static void initDefaults(Context context) {
        SharedPreferences prefs = getPrefs(context);
        SharedPreferences.Editor editor = prefs.edit();
        if (!prefs.contains("PREFS_KEY_ENABLED")) {
            editor.putBoolean("PREFS_KEY_ENABLED", isEnabled(context));
        }
        if (!prefs.contains("PREFS_PROMPT_TYPE")) {
            editor.putString("PREFS_PROMPT_TYPE", getPromptType(context));
        }
        editor.apply();
    }
}
