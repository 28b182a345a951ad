package com.fenlerel.msdict.ocr.ui.camera;

import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;
import android.view.SurfaceHolder;
import android.view.WindowManager;

import com.fenlerel.msdict.ocr.OcrEngine;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.List;

/**
 * Drives the device camera: shows its preview on a surface and hands each NV21 preview frame to the
 * OcrEngine on a frame thread. A frame that comes while the one before is still being recognized
 * is dropped.
 */
public class CameraSource
{
    private final Context context;
    private final OcrEngine engine;
    private int facing;
    private int requestedWidth;
    private int requestedHeight;
    private float requestedFps;
    private String flashMode;
    private String focusMode;

    private Camera camera;
    private Camera.Size previewSize;
    private int rotation;
    private int frameId;
    private HandlerThread frameThread;
    private Handler frameHandler;
    private volatile boolean frameBusy;

    public static class CameraSourceBuilder
    {
        private final CameraSource source;

        public CameraSourceBuilder(Context context, OcrEngine engine)
        {
            source = new CameraSource(context, engine);
        }

        /**
         * One of Camera.CameraInfo.CAMERA_FACING_BACK (0) and CAMERA_FACING_FRONT (1).
         */
        public CameraSourceBuilder setFacing(int facing)
        {
            source.facing = facing;
            return this;
        }

        /**
         * The supported preview size nearest to this one is used.
         */
        public CameraSourceBuilder setRequestedPreviewSize(int width, int height)
        {
            source.requestedWidth = width;
            source.requestedHeight = height;
            return this;
        }

        public CameraSourceBuilder setRequestedFps(float fps)
        {
            source.requestedFps = fps;
            return this;
        }

        /**
         * A Camera.Parameters flash mode; null leaves the camera's own.
         */
        public CameraSourceBuilder setFlashMode(String mode)
        {
            source.flashMode = mode;
            return this;
        }

        /**
         * A Camera.Parameters focus mode; null leaves the camera's own.
         */
        public CameraSourceBuilder setFocusMode(String mode)
        {
            source.focusMode = mode;
            return this;
        }

        public CameraSource build()
        {
            return source;
        }
    }

    private CameraSource(Context context, OcrEngine engine)
    {
        this.context = context;
        this.engine = engine;
    }

    /**
     * Opens the camera and starts its preview on the holder's surface and the frame thread.
     */
    public void start(SurfaceHolder holder) throws IOException
    {
        if (camera != null)
            return;

        Camera.CameraInfo info = new Camera.CameraInfo();
        int cameraId = findCamera(info);
        try
        {
            camera = Camera.open(cameraId);
        }
        catch (RuntimeException e)
        {
            throw new IOException("Could not open camera " + cameraId, e);
        }

        try
        {
            Camera.Parameters params = camera.getParameters();
            previewSize = nearestPreviewSize(params.getSupportedPreviewSizes());
            params.setPreviewSize(previewSize.width, previewSize.height);
            int[] fpsRange = nearestFpsRange(params.getSupportedPreviewFpsRange());
            params.setPreviewFpsRange(fpsRange[0], fpsRange[1]);
            params.setPreviewFormat(ImageFormat.NV21);
            setRotation(info, params);
            setModes(params);
            camera.setParameters(params);

            frameThread = new HandlerThread("OcrFrames");
            frameThread.start();
            frameHandler = new Handler(frameThread.getLooper());

            camera.setPreviewDisplay(holder);
            camera.setPreviewCallback(this::onPreviewFrame);
            camera.startPreview();
        }
        catch (IOException | RuntimeException e)
        {
            camera.setPreviewCallback(null);
            camera.release();
            camera = null;
            if (frameThread != null)
            {
                frameThread.quitSafely();
                frameThread = null;
                frameHandler = null;
            }
            frameBusy = false;
            throw e;
        }
    }

    /**
     * Stops the preview and frees the camera; waits for the frame being recognized.
     */
    public void stop()
    {
        if (camera == null)
            return;

        camera.setPreviewCallback(null);
        camera.stopPreview();
        camera.release();
        camera = null;

        frameThread.quitSafely();
        try
        {
            frameThread.join();
        }
        catch (InterruptedException e)
        {
            Thread.currentThread().interrupt();
        }
        frameThread = null;
        frameHandler = null;
        frameBusy = false;
    }

    /**
     * Stops the camera and releases the engine; this source cannot be started again.
     */
    public void release()
    {
        stop();
        engine.release();
    }

    public Camera.Size getPreviewSize()
    {
        return previewSize;
    }

    public int getCameraFacing()
    {
        return facing;
    }

    public void setFocusMode(String mode)
    {
        focusMode = mode;
        updateModes();
    }

    public void setFlashMode(String mode)
    {
        flashMode = mode;
        updateModes();
    }

    /**
     * Zooms by a pinch's scale factor: 2 adds the whole zoom range, 0.5 takes away half of it.
     */
    public void zoom(float scale)
    {
        if (camera == null)
            return;

        Camera.Parameters params = camera.getParameters();
        if (!params.isZoomSupported())
            return;

        int max = params.getMaxZoom();
        int zoom = Math.round(params.getZoom() + (scale - 1) * max);
        params.setZoom(Math.max(0, Math.min(max, zoom)));
        camera.setParameters(params);
    }

    private int findCamera(Camera.CameraInfo info) throws IOException
    {
        for (int i = 0; i < Camera.getNumberOfCameras(); i++)
        {
            Camera.getCameraInfo(i, info);
            if (info.facing == facing)
                return i;
        }
        throw new IOException("No camera with facing " + facing);
    }

    private Camera.Size nearestPreviewSize(List<Camera.Size> sizes)
    {
        Camera.Size best = sizes.get(0);
        for (Camera.Size size : sizes)
        {
            if (sizeDiff(size) < sizeDiff(best))
                best = size;
        }
        return best;
    }

    private int sizeDiff(Camera.Size size)
    {
        return Math.abs(size.width - requestedWidth) + Math.abs(size.height - requestedHeight);
    }

    // Ranges are in frames per 1000 seconds.
    private int[] nearestFpsRange(List<int[]> ranges)
    {
        int fps = (int)(requestedFps * 1000);
        int[] best = ranges.get(0);
        for (int[] range : ranges)
        {
            if (Math.abs(range[0] - fps) + Math.abs(range[1] - fps) < Math.abs(best[0] - fps) + Math.abs(best[1] - fps))
                best = range;
        }
        return best;
    }

    /**
     * Turns the preview to the display and sets the rotation the frames are recognized with
     * (0..3 quarter turns).
     */
    private void setRotation(Camera.CameraInfo info, Camera.Parameters params)
    {
        WindowManager windowManager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
        int degrees = windowManager.getDefaultDisplay().getRotation() * 90;
        int angle;
        int displayAngle;
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT)
        {
            angle = (info.orientation + degrees) % 360;
            displayAngle = (360 - angle) % 360;
        }
        else
        {
            angle = (info.orientation - degrees + 360) % 360;
            displayAngle = angle;
        }
        rotation = angle / 90;
        camera.setDisplayOrientation(displayAngle);
        params.setRotation(angle);
    }

    private void updateModes()
    {
        if (camera == null)
            return;

        Camera.Parameters params = camera.getParameters();
        setModes(params);
        camera.setParameters(params);
    }

    // A mode the camera does not support is left out; a camera without flash has no flash modes.
    private void setModes(Camera.Parameters params)
    {
        if (focusMode != null && params.getSupportedFocusModes().contains(focusMode))
            params.setFocusMode(focusMode);

        List<String> flashModes = params.getSupportedFlashModes();
        if (flashMode != null && flashModes != null && flashModes.contains(flashMode))
            params.setFlashMode(flashMode);
    }

    // Called on the UI thread (the camera was opened there).
    private void onPreviewFrame(byte[] data, Camera cam)
    {
        if (frameBusy)
            return;

        frameBusy = true;
        final int id = frameId++;
        final long timestamp = SystemClock.elapsedRealtime();
        final int width = previewSize.width;
        final int height = previewSize.height;
        final int frameRotation = rotation;
        frameHandler.post(() ->
        {
            engine.processFrame(engine.buildFrame(ByteBuffer.wrap(data), width, height, id, timestamp, frameRotation));
            frameBusy = false;
        });
    }
}
