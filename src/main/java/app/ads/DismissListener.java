/*
 * One callback, fired by SmartInterstitial once a shown interstitial is dismissed.
 */
package app.ads;

public interface DismissListener {
    void onDismissed();
}
