/*
 * Drives the ad-consent flow over the User Messaging Platform as a lazily created singleton with a
 * small status machine. requestConsentInfo moves the status to InfoRequested and then to
 * InfoObtained or InfoObtainFailed. requestFormIfNeeded loads and shows the form either at once
 * or, while the request is pending, once the info arrives. Registered listeners are told the new
 * ad permission after the form step, and are told the flow is finished once the form has loaded or
 * the info request has failed.
 */
package app.offer;

import android.app.Activity;
import android.util.Log;

import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.UserMessagingPlatform;

import app.context.BaseApplication;

import java.util.ArrayList;

/**
 * Handles consent flow
 */
public class ConsentManager {
    private static final String TAG = "f";
    /**
     * Volatile, so the double-checked creation in getInstance publishes a fully built object to
     * other threads.
     */
    private static volatile ConsentManager instance;
    private boolean canRequestAds = false;
    private ConsentStatus status = ConsentStatus.None;
    /**
     * A one-shot hook. It is set only while info is pending, and it clears itself on the next
     * status change.
     */
    private StatusCallback statusListener = null;

    private final ConsentInformation consentInformation;
    /**
     * Holds ConsentListener objects; the notify methods cast each element back.
     */
    private final ArrayList listeners = new ArrayList();

    public ConsentManager() {
        consentInformation = UserMessagingPlatform.getConsentInformation(BaseApplication.getInstance());
    }

    public static ConsentManager getInstance() {
        if (instance == null) {
            synchronized (ConsentManager.class) {
                if (instance == null) {
                    instance = new ConsentManager();
                }
            }
        }
        return instance;
    }

    private void loadAndShowFormIfRequired(Activity activity) {
        // Form errors are only logged: the flow still records the permission, marks the form as
        // loaded and notifies listeners, so nothing waits forever.
        UserMessagingPlatform.loadAndShowConsentFormIfRequired(activity, formError -> {
            if (formError != null) Log.w(TAG,
                    String.format("%s: %s", formError.getErrorCode(), formError.getMessage()));
            setCanRequestAds(consentInformation.canRequestAds());
            setStatus(ConsentStatus.ConsentFormLoaded);
            if (isFormReady()) notifyFormReady();
        });
    }

    private enum ConsentStatus {
        None,
        InfoRequested,
        InfoObtained,
        InfoObtainFailed,
        ConsentFormLoaded
    }

    private void notifyCanRequestAds(boolean canRequestAds) {
        for (Object o : listeners) {
            ((ConsentListener) o).onPrivacySettingsChanged(canRequestAds);
        }
    }

    private void notifyFormReady() {
        for (Object o : listeners) {
            ((ConsentListener) o).onConsentFinished();
        }
    }

    private void setCanRequestAds(boolean canRequestAds) {
        this.canRequestAds = canRequestAds;
        notifyCanRequestAds(canRequestAds);
    }

    private void setStatus(ConsentStatus status) {
        this.status = status;
        if (statusListener != null) statusListener.onStatusChanged(status);
    }

    public void addListener(ConsentListener l) {
        listeners.add(l);
    }

    public boolean canRequestAds() {
        return canRequestAds;
    }

    /**
     * A failed info request also counts as ready, so listeners waiting on onConsentFinished still
     * proceed without a form.
     */
    public boolean isFormReady() {
        return status == ConsentStatus.ConsentFormLoaded || status == ConsentStatus.InfoObtainFailed;
    }

    /**
     * With status None, failed or loaded, nothing happens. While pending, the hook replaces any
     * earlier one and loads the form only if the next status is InfoObtained.
     */
    public void requestFormIfNeeded(Activity activity) {
        if (status == ConsentStatus.InfoObtained) {
            loadAndShowFormIfRequired(activity);
        } else if (status == ConsentStatus.InfoRequested) {
            statusListener = newStatus -> {
                if (newStatus == ConsentStatus.InfoObtained) {
                    loadAndShowFormIfRequired(activity);
                }
                statusListener = null;
            };
        }
    }

    public void removeListener(ConsentListener l) {
        listeners.remove(l);
    }

    public void requestConsentInfo(Activity activity) {
        final ConsentRequestParameters consentParameters = new ConsentRequestParameters.Builder()
                .setTagForUnderAgeOfConsent(false)
                .build();
        // Set before the request starts, so a requestFormIfNeeded call made before the callback
        // defers through statusListener.
        setStatus(ConsentStatus.InfoRequested);
        consentInformation.requestConsentInfoUpdate(activity, consentParameters,
                () -> setStatus(ConsentStatus.InfoObtained),
                requestConsentError -> {
                    Log.w(TAG,
                            String.format("%s: %s", requestConsentError.getErrorCode(), requestConsentError.getMessage()));
                    setStatus(ConsentStatus.InfoObtainFailed);
                    if (isFormReady()) notifyFormReady();
                });
        // Read at once from ConsentInformation without notifying listeners; the listeners hear
        // only after the form step.
        canRequestAds = consentInformation.canRequestAds();
    }

    private interface StatusCallback {
        void onStatusChanged(ConsentStatus status);
    }
}
