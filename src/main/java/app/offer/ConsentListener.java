package app.offer;

/**
 * Invoked from consent callbacks, possibly repeatedly with an unchanged value.
 */
public interface ConsentListener {
    void onCanRequestAdsChanged(boolean requestAds);
    void onConsentFormReady();
}
