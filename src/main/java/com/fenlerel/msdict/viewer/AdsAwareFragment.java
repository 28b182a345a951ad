package com.fenlerel.msdict.viewer;

/**
 * A content fragment that follows the banner: MainActivity calls it after each banner refresh.
 */
public interface AdsAwareFragment {
    void onAdsChanged();
}
