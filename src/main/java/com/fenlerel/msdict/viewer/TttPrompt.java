package com.fenlerel.msdict.viewer;

import android.app.Activity;

/**
 * The tap-to-translate button over an interstitial: while the ad covers the app, a running
 * tap-to-translate service shows its floating button, and hides it when the ad is dismissed.
 */
public abstract class TttPrompt {

    public static void showPrompt(Activity activity) {
        MSDictApp.startTapToTranslateService(activity);
    }

    public static void hidePrompt(Activity activity) {
        MSDictApp.hideTttService(activity);
    }
}
