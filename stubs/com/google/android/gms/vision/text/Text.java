// Stand-in for Play Services Vision (com.google.android.gms:play-services-vision, not served here):
// a piece of recognised text and where it is in the frame.
package com.google.android.gms.vision.text;

import android.graphics.Rect;

public interface Text {
    String getValue();

    Rect getBoundingBox();
}
