package com.fenlerel.msdict.ocr;

import android.app.Activity;

import java.nio.ByteBuffer;

/**
 * A text recognizer fed with camera frames; it reports what it recognizes to its WordDetectorBase.
 */
public interface OcrEngine
{
    /**
     * Wraps one NV21 preview image of w by h pixels in the engine's own frame type.
     */
    Object buildFrame(ByteBuffer data, int w, int h, int imageId, long timestamp, int rotation);

    boolean checkOperational(Activity activity);

    /**
     * Recognizes a frame made by buildFrame and hands the result to the processor.
     */
    void processFrame(Object frame);

    void setProcessor(WordDetectorBase processor);

    void checkPlayServices(Activity activity);

    void release();
}
