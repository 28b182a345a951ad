// Stand-in for Google Mobile Ads (com.google.android.gms:play-services-ads, not served here):
// the ads SDK's start-up. There is no ad network to reach, so it only notes the call.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

public class MobileAds {
    public static void initialize(Context context) {
        Log.i("MobileAds", "initialized; no ads are served");
    }
}
