package app.experiment;

import android.content.Context;

import com.fenlerel.msdict.viewer.MSDictApp;

/**
 * A/B switches. No experiment server assigns this app a group, so it runs the default group, in
 * which the article ad layout, the interstitials and the partner-app offers are on. A banner that
 * failed to load turns the ad slots off for the rest of the process; ad-free users get none.
 */
public class ExperimentConfig {
    private static final ExperimentConfig instance = new ExperimentConfig();

    // The default group of the experiment
    private static final boolean DEFAULT_VARIANT = true;

    private volatile boolean bannerFailed;

    public static ExperimentConfig getInstance() {
        return instance;
    }

    public static boolean isEnabled(Context context) {
        return DEFAULT_VARIANT;
    }

    public static boolean isVariantEnabled(Context context) {
        return isEnabled(context);
    }

    public static boolean areAdsEnabled(Context context) {
        return !instance.bannerFailed && !MSDictApp.isAdFree(context);
    }

    public void markBannerFailed(Context context) {
        bannerFailed = true;
    }
}
