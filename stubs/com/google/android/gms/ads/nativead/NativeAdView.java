// Stand-in for Google Mobile Ads (com.google.android.gms:play-services-ads, not served here):
// the layout root of a native ad: it keeps the ad and the views its assets went into.
package com.google.android.gms.ads.nativead;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

public class NativeAdView extends FrameLayout {
    private NativeAd nativeAd;
    private MediaView mediaView;
    private View headlineView;
    private View callToActionView;
    private View priceView;
    private View starRatingView;
    private View advertiserView;

    public NativeAdView(Context context) {
        super(context);
    }

    public NativeAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setNativeAd(NativeAd nativeAd) {
        this.nativeAd = nativeAd;
    }

    public void setMediaView(MediaView view) {
        this.mediaView = view;
    }

    public void setHeadlineView(View view) {
        this.headlineView = view;
    }

    public void setCallToActionView(View view) {
        this.callToActionView = view;
    }

    public void setPriceView(View view) {
        this.priceView = view;
    }

    public void setStarRatingView(View view) {
        this.starRatingView = view;
    }

    public void setAdvertiserView(View view) {
        this.advertiserView = view;
    }

    public void destroy() {
        nativeAd = null;
    }
}
