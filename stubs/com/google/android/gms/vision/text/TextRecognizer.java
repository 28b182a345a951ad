// Stand-in for Play Services Vision (com.google.android.gms:play-services-vision, not served here):
// the text recognizer. There is no recognition model here: a frame is recognised as the blocks a
// test handed in with setRecognisedBlocks, and as no text at all otherwise.
package com.google.android.gms.vision.text;

import android.content.Context;
import android.util.SparseArray;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Frame;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class TextRecognizer extends Detector<TextBlock> {
    private static final List<TextBlock> recognisedBlocks = new ArrayList<>();

    private TextRecognizer() {
    }

    /**
     * For tests only: the blocks every following frame is recognised as (none clears them).
     */
    public static void setRecognisedBlocks(TextBlock... blocks) {
        synchronized (recognisedBlocks) {
            recognisedBlocks.clear();
            recognisedBlocks.addAll(Arrays.asList(blocks));
        }
    }

    @Override
    public SparseArray<TextBlock> detect(Frame frame) {
        SparseArray<TextBlock> items = new SparseArray<>();
        synchronized (recognisedBlocks) {
            for (int i = 0; i < recognisedBlocks.size(); i++) {
                items.put(i, recognisedBlocks.get(i));
            }
        }
        return items;
    }

    public static class Builder {
        private final Context context;

        public Builder(Context context) {
            this.context = context;
        }

        public TextRecognizer build() {
            return new TextRecognizer();
        }
    }
}
