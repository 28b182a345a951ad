// Stand-in for Google Mobile Ads (com.google.android.gms:play-services-ads, not served here):
// a request for an ad. This stand-in never fills one.
package com.google.android.gms.ads;

public class AdRequest {

    protected AdRequest() {
    }

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
