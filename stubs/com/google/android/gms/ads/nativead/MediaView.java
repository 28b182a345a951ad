// Stand-in for Google Mobile Ads (com.google.android.gms:play-services-ads, not served here):
// the view a native ad's image or video goes into. It stays empty here.
package com.google.android.gms.ads.nativead;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class MediaView extends FrameLayout {
    public MediaView(Context context) {
        super(context);
    }

    public MediaView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
