/*
 * Adapts the Google Play services Vision TextRecognizer to the OcrEngine interface. Camera bytes
 * become Vision frames and go to the recognizer, which hands its results to the attached
 * processor. It also checks whether the recognizer and Play services are usable, and otherwise
 * shows a toast or an error dialog.
 */
package com.fenlerel.msdict.ocr;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.ImageFormat;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.vision.Frame;
import com.google.android.gms.vision.text.TextRecognizer;
import com.fenlerel.msdict.viewer.R;

import com.fenlerel.msdict.ocr.OcrEngine;

import java.nio.ByteBuffer;

public class GmsTextRecognizer implements OcrEngine
{
    private TextRecognizer recognizer;

    GmsTextRecognizer(final Context cx)
    {
        recognizer = new TextRecognizer.Builder(cx).build();
    }

    @Override
    public Object buildFrame(ByteBuffer data, int w, int h, int imageId, long timestamp, int rotation)
    {
        // Data is read as an NV21 image of w by h pixels, with the given id, timestamp and
        // rotation attached to the frame.
        return new Frame.Builder().setImageData(data, w, h, ImageFormat.NV21).setId(imageId).setTimestampMillis(timestamp).setRotation(rotation).build();
    }

    @Override
    public boolean checkOperational(Activity activity)
    {
        boolean operational = recognizer.isOperational();
        if (!operational)
        {
            // Warn the user when the device is low on storage.
            IntentFilter lowstorageFilter = new IntentFilter(Intent.ACTION_DEVICE_STORAGE_LOW);
            // Registering a null receiver only returns the current sticky storage-low broadcast,
            // so a non-null result means storage is low right now.
            boolean hasLowStorage = activity.registerReceiver(null, lowstorageFilter) != null;

            if (hasLowStorage)
            {
                Toast.makeText(activity, R.string.J0, Toast.LENGTH_LONG).show();
            }
        }

        return operational;
    }

    @Override
    public void processFrame(Object frame)
    {
        Frame f = (Frame)frame;
        recognizer.receiveFrame(f);
    }

    @Override
    public void setProcessor(WordDetectorBase processor)
    {
        // The processor must be a TextDetectionProcessor, because the recognizer needs a
        // Detector.Processor; any other subclass fails the cast.
        recognizer.setProcessor((TextDetectionProcessor)processor);
    }

    @Override
    public void checkPlayServices(Activity activity)
    {
        final int googleAPIAvailability = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(activity.getApplicationContext());
        if (googleAPIAvailability != ConnectionResult.SUCCESS)
        {
            final int RC_HANDLE_GMS = 9001;
            GoogleApiAvailability.getInstance().getErrorDialog(activity, googleAPIAvailability, RC_HANDLE_GMS).show();
        }
    }

    @Override
    public void release()
    {
        recognizer.release();
        // Clearing the field means this engine cannot be used again after release.
        recognizer = null;
    }
}
