// Stand-in for Google Mobile Ads (com.google.android.gms:play-services-ads, not served here):
// hears what becomes of a banner or native ad request.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdFailedToLoad(LoadAdError error) {
    }

    public void onAdLoaded() {
    }

    public void onAdOpened() {
    }
}
