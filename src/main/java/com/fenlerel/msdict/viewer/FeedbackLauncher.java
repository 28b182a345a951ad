package com.fenlerel.msdict.viewer;

import android.app.Activity;

/**
 * Opens the feedback page from a screen hosted by MainActivity (see MainActivity.openContact);
 * other hosts have no feedback page.
 */
public abstract class FeedbackLauncher {

    public static void launch(Activity activity) {
        if (activity instanceof MainActivity) {
            ((MainActivity) activity).openContact();
        }
    }
}
