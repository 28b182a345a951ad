package app.logs;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Remembers that an unreadable server timestamp has been reported, so the report is sent once.
 */
public abstract class TimestampLog {

    private static SharedPreferences prefs(Context ctx) {
        return ctx.getSharedPreferences("timestamp_log", Context.MODE_PRIVATE);
    }

    public static boolean isLogged(Context ctx) {
        return prefs(ctx).getBoolean("logged", false);
    }

    public static void markLogged(Context ctx) {
        prefs(ctx).edit().putBoolean("logged", true).apply();
    }
}
