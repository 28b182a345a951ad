// Stand-in for Play Services Vision (com.google.android.gms:play-services-vision, not served here):
// a recognised block of text with its parts (lines). Blocks exist only when a caller makes them.
package com.google.android.gms.vision.text;

import android.graphics.Rect;

import java.util.List;

public class TextBlock implements Text {
    private final String value;
    private final Rect boundingBox;
    private final List<? extends Text> components;

    public TextBlock(String value, Rect boundingBox, List<? extends Text> components) {
        this.value = value;
        this.boundingBox = boundingBox;
        this.components = components;
    }

    @Override
    public String getValue() {
        return value;
    }

    @Override
    public Rect getBoundingBox() {
        return boundingBox;
    }

    public List<? extends Text> getComponents() {
        return components;
    }
}
