/*
 * Receives ConsentManager's ad-permission changes and the end of its consent flow.
 */
package app.offer;

public interface ConsentListener {
    void onPrivacySettingsChanged(boolean requestAds);
    void onConsentFinished();
}
