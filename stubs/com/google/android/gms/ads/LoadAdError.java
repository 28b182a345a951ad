// Stand-in for Google Mobile Ads (com.google.android.gms:play-services-ads, not served here):
// why an ad did not load.
package com.google.android.gms.ads;

public class LoadAdError {
    /** The request was fine, but there is no ad to show. */
    private static final int ERROR_CODE_NO_FILL = 3;

    private final int code;
    private final String message;

    private LoadAdError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    /** What every load in this stand-in ends with. */
    public static LoadAdError noFill() {
        return new LoadAdError(ERROR_CODE_NO_FILL, "No fill.");
    }
}
