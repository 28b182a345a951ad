// Stand-in for Play Services Vision (com.google.android.gms:play-services-vision, not served here):
// one camera image (NV21 bytes) with its id, time and rotation.
package com.google.android.gms.vision;

import java.nio.ByteBuffer;

/**
 * Unlike Play Services Vision's Frame, this stub has no getGrayscaleImageData or getMetadata, so
 * nothing can read the image or its details back.
 */
public class Frame {
    private ByteBuffer imageData;
    private int width;
    private int height;
    private int format;
    private int id;
    private long timestampMillis;
    private int rotation;

    private Frame() {
    }

    public static class Builder {
        private final Frame frame = new Frame();

        public Builder setImageData(ByteBuffer data, int width, int height, int format) {
            frame.imageData = data;
            frame.width = width;
            frame.height = height;
            frame.format = format;
            return this;
        }

        public Builder setId(int id) {
            frame.id = id;
            return this;
        }

        public Builder setTimestampMillis(long timestampMillis) {
            frame.timestampMillis = timestampMillis;
            return this;
        }

        public Builder setRotation(int rotation) {
            frame.rotation = rotation;
            return this;
        }

        public Frame build() {
            return frame;
        }
    }
}
