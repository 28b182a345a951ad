package app.util;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Build;

/**
 * Reads the text of the primary clip.
 */
public abstract class ClipboardUtils {

    /**
     * The first item of the primary clip as text, or null when the clipboard is empty. From
     * Android 10 this is null for an app that is neither in the foreground nor the default
     * keyboard.
     */
    public static String getClipText(Context context) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = clipboard.getPrimaryClip();
        if (clip == null || clip.getItemCount() == 0) {
            return null;
        }
        CharSequence text = clip.getItemAt(0).coerceToText(context);
        return text != null ? text.toString() : null;
    }

    public static String getText(Context context) {
        return getClipText(context);
    }

    public static String getClipboardText(Context context) {
        return getClipText(context);
    }

    /**
     * From Android 10 a background service cannot read the clipboard.
     */
    public static boolean isBlocked() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
    }
}
