package app.util;

import android.app.PendingIntent;
import android.os.Build;

/**
 * PendingIntent flags with the mutability Android 12 requires.
 */
public abstract class PendingIntentFlags {

    /**
     * Adds FLAG_IMMUTABLE when immutable is true, otherwise FLAG_MUTABLE from Android 12 on.
     */
    public static int get(int flags, boolean immutable) {
        if (immutable && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return flags | PendingIntent.FLAG_IMMUTABLE;
        }
        if (!immutable && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            return flags | PendingIntent.FLAG_MUTABLE;
        }
        return flags;
    }

    public static int create(int flags, boolean immutable) {
        return get(flags, immutable);
    }

    public static int build(int flags, boolean immutable) {
        return get(flags, immutable);
    }

    public static int flags(int flags, boolean immutable) {
        return get(flags, immutable);
    }
}
