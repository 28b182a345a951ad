package com.fenlerel.msdict.viewer;

import android.content.Context;

import app.context.BaseApplication;
import app.flavor.FeatureFlags;

/**
 * Where help and feedback are found: the app's page in the store, and its review page in the
 * store app.
 */
public abstract class SupportLinks {

    public static String getHelpUrl(Context context) {
        return FeatureFlags.getPublisherUrl(context);
    }

    public static String getFeedbackUrl() {
        return "market://details?id=" + BaseApplication.getInstance().getPackageName();
    }
}
