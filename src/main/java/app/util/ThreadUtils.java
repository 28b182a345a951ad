/*
 * Tells whether the calling thread is the one running the main looper.
 */
package app.util;

import android.os.Looper;

public abstract class ThreadUtils {

    public static boolean isMainThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }
}
