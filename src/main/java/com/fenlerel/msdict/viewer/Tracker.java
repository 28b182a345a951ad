package com.fenlerel.msdict.viewer;

import android.app.Activity;
import android.content.Context;

import promo.PromoAnalytics;

/**
 * Launch tracking of the editions that set a tracker key (MSDictApp.initOnce). Without init,
 * start does nothing.
 */
public abstract class Tracker {
    private static String trackerKey;

    public static void init(Context context, String key) {
        trackerKey = key;
    }

    public static void start(Activity activity) {
        if (trackerKey != null) {
            PromoAnalytics.logEventWithItem(activity, "app_launch", trackerKey);
        }
    }
}
