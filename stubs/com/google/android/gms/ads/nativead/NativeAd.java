// Stand-in for Google Mobile Ads (com.google.android.gms:play-services-ads, not served here):
// a native ad's assets. No native ad is ever loaded here.
package com.google.android.gms.ads.nativead;

public abstract class NativeAd {

    public interface OnNativeAdLoadedListener {
        void onNativeAdLoaded(NativeAd ad);
    }

    public abstract String getAdvertiser();

    public abstract String getHeadline();

    public abstract String getCallToAction();

    public abstract String getPrice();

    public abstract Double getStarRating();
}
