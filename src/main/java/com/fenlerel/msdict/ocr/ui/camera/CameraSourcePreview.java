/*
 * Shows camera frames on a SurfaceView and starts the camera only once a start request and a live
 * surface both exist. start stores the source and overlay and raises the request flag,
 * surfaceCreated raises the surface flag, and both then call startIfReady, so whichever comes
 * second really starts the camera. After starting, the overlay gets the frame size in the view's
 * orientation and is cleared, and the request is used up. stop and release act on the stored
 * source.
 */
package com.fenlerel.msdict.ocr.ui.camera;

import android.content.Context;
import android.content.res.Configuration;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import java.io.IOException;

/**
 * Shows the camera preview on a SurfaceView under its other children (the GraphicOverlay). The
 * camera starts once both start was called and the surface exists.
 */
public class CameraSourcePreview extends FrameLayout
{
    private static final String TAG = "CameraSourcePreview";

    private final SurfaceView surfaceView;
    private boolean startRequested;
    private boolean surfaceAvailable;
    private CameraSource cameraSource;
    private GraphicOverlay overlay;

    public CameraSourcePreview(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        surfaceView = new SurfaceView(context);
        surfaceView.getHolder().addCallback(new SurfaceCallback());
        addView(surfaceView);
    }

    public void start(CameraSource cameraSource, GraphicOverlay overlay) throws IOException
    {
        this.cameraSource = cameraSource;
        this.overlay = overlay;
        // Set before the check so that, when the surface does not exist yet, a later
        // surfaceCreated still finds the request waiting.
        startRequested = true;
        startIfReady();
    }

    public void stop()
    {
        // Dropping the request keeps a surface created later from starting a camera that was
        // stopped.
        startRequested = false;
        if (cameraSource != null)
            cameraSource.stop();
    }

    public void release()
    {
        if (cameraSource != null)
        {
            cameraSource.release();
            // Once released, stop does nothing, and start must be given a new source.
            cameraSource = null;
        }
    }

    private void startIfReady() throws IOException
    {
        if (!startRequested || !surfaceAvailable)
            return;

        // If this throws, startRequested stays true, so the next surfaceCreated tries again.
        cameraSource.start(surfaceView.getHolder());
        // The camera's sizes are in landscape; in portrait the frame comes rotated.
        Camera.Size size = cameraSource.getPreviewSize();
        // For a 1280x720 preview, min is 720 and max is 1280, so portrait passes 720 wide by 1280
        // high and landscape passes 1280 by 720.
        int min = Math.min(size.width, size.height);
        int max = Math.max(size.width, size.height);
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
            overlay.setCameraInfo(min, max, cameraSource.getCameraFacing());
        else
            overlay.setCameraInfo(max, min, cameraSource.getCameraFacing());
        overlay.clear();
        // Used up here, so a surface destroyed and created again does not restart the camera
        // without another start call.
        startRequested = false;
    }

    private class SurfaceCallback implements SurfaceHolder.Callback
    {
        @Override
        public void surfaceCreated(SurfaceHolder holder)
        {
            surfaceAvailable = true;
            try
            {
                startIfReady();
            }
            catch (IOException e)
            {
                Log.e(TAG, "Could not start camera source.", e);
            }
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
        {
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder)
        {
            // Only the flag changes here; the camera itself is not stopped.
            surfaceAvailable = false;
        }
    }
}
