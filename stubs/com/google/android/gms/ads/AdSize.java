// Stand-in for Google Mobile Ads (com.google.android.gms:play-services-ads, not served here):
// the size of a banner. Only the width is known here; no banner is ever drawn.
package com.google.android.gms.ads;

import android.content.Context;

public final class AdSize {
    private final int width;

    private AdSize(int width) {
        this.width = width;
    }

    public static AdSize getCurrentOrientationAnchoredAdaptiveBannerAdSize(Context context, int width) {
        return new AdSize(width);
    }
}
