package com.fenlerel.msdict.viewer;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import app.ads2.PopupAds;
import promo.PromoAnalytics;

import java.lang.ref.WeakReference;

/**
 * App-wide component that hands popups and intent actions to the main screen (MainCallbacks)
 * while it is in front. It follows the app's activities from its creation in MSDictApp.initOnce.
 */
public class DataComponent implements Application.ActivityLifecycleCallbacks {
    private final MSDictApp app;
    private WeakReference<Activity> host = new WeakReference<>(null);

    public DataComponent(MSDictApp app) {
        this.app = app;
        app.registerActivityLifecycleCallbacks(this);
    }

    /**
     * The launcher hands itself over before it forwards; until the next screen resumes, it is the
     * host, and popups wait.
     */
    public void inject(Activity activity) {
        host = new WeakReference<>(activity);
    }

    public boolean isPopupReady() {
        Activity activity = host.get();
        return activity instanceof MainCallbacks && !activity.isFinishing();
    }

    /**
     * Shows the popup on the host; a popup that is not ready yet is dropped. The activity is the
     * one that asks.
     */
    public void showPopup(PopupAds.PopupType popup, Activity activity) {
        if (isPopupReady()) {
            ((MainCallbacks) host.get()).onPopupRequested(popup);
        }
    }

    /**
     * The only action handled here is REMOVE_ADS, which the launcher gives fresh starts while no
     * ads choice is saved: it opens the remove-ads popup.
     */
    public void handleIntentAction(Activity activity, String action) {
        if ("com.fenlerel.msdict.intent.action.REMOVE_ADS".equals(action) && activity instanceof MainCallbacks) {
            ((MainCallbacks) activity).onPopupRequested(PopupAds.PopupType.RemoveAds);
        }
    }

    public void openTranslator(Activity activity) {
        PromoAnalytics.logEvent(activity, "TTT_Popup_Icon_Clicked");
    }

    /**
     * Interstitials are blocked only for users who paid for no ads.
     */
    public boolean isInterstitialBlocked() {
        return MSDictApp.isAdFree(app);
    }

    @Override
    public void onActivityResumed(Activity activity) {
        host = new WeakReference<>(activity);
    }

    @Override
    public void onActivityPaused(Activity activity) {
        if (host.get() == activity) {
            host.clear();
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
