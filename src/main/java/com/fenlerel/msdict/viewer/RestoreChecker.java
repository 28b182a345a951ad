package com.fenlerel.msdict.viewer;

import android.app.Activity;

import app.util.DeviceUtils;

/**
 * Whether purchases are restored from the store now: the store is reached only online.
 */
public abstract class RestoreChecker {

    public static boolean shouldRestore(Activity activity) {
        return !activity.isFinishing() && DeviceUtils.isOnline(activity);
    }
}
