/*
 * Reads two settings from a private shared-preferences file: a prompt type string and an enabled
 * flag. Each falls back to a default when its key has never been stored.
 */
package app.dictionary;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import com.fenlerel.libs.msdict.R;

/**
 * Helpers for reading the prompt-related preferences.
 */
public abstract class TtsPreferences
{
    private static SharedPreferences getPrefs(Context context)
    {
        return context.getSharedPreferences("TTT_PREFS", Context.MODE_PRIVATE);
    }

    public static String getPromptType(Context context)
    {
        final String PREFS_PROMPT_TYPE = "PREFS_PROMPT_TYPE";

        // The fallback comes from a string resource, so it follows the app's resources rather than
        // a value fixed in code.
        final String DEFAULT_PROMPT_TYPE = context.getString(R.string.default_prompt_type);
        SharedPreferences prefs = getPrefs(context);
        return prefs.getString(PREFS_PROMPT_TYPE, DEFAULT_PROMPT_TYPE);
    }

    public static boolean isEnabled(Context context)
    {
        final String PREFS_KEY_ENABLED = "PREFS_KEY_ENABLED";
        SharedPreferences prefs = getPrefs(context);
        // With no stored value, the flag defaults to true below Android 10 (Q) and to false on Q
        // and later.
        boolean defValue = Build.VERSION.SDK_INT < Build.VERSION_CODES.Q;
        return prefs.getBoolean(PREFS_KEY_ENABLED, defValue);
    }
}
