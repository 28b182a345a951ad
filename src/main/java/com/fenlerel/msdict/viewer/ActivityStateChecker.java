package com.fenlerel.msdict.viewer;

import android.app.Activity;

import java.lang.ref.WeakReference;

/**
 * Tells whether an activity is going away, e.g. for a dialog dismissed along with it.
 */
public abstract class ActivityStateChecker {
    private static WeakReference<Activity> resumed = new WeakReference<>(null);

    public static void markResumed(Activity activity) {
        resumed = new WeakReference<>(activity);
    }

    /**
     * True for no activity, one finishing or being recreated, and one that another activity has
     * replaced as the last resumed.
     */
    public static boolean isClosing(Activity activity) {
        return activity == null || activity.isFinishing() || activity.isChangingConfigurations()
                || resumed.get() != activity;
    }
}
