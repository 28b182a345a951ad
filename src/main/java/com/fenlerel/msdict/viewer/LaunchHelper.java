package com.fenlerel.msdict.viewer;

import android.app.Activity;

import app.startup.InstallDays;

/**
 * Work the launcher does before it opens the first screen: the install day, which trials and
 * promos count from, is recorded on the first launch.
 */
public abstract class LaunchHelper {

    public static void prepare(Activity activity) {
        InstallDays.record(activity);
    }
}
