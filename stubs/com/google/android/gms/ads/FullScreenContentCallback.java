// Stand-in for Google Mobile Ads (com.google.android.gms:play-services-ads, not served here):
// hears what a full-screen ad does. No full-screen ad is ever loaded here.
package com.google.android.gms.ads;

public abstract class FullScreenContentCallback {
    public void onAdDismissedFullScreenContent() {
    }
}
