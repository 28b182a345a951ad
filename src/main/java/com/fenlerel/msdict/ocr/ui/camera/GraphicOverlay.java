package com.fenlerel.msdict.ocr.ui.camera;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * A view over the camera preview that draws graphics placed in preview-frame coordinates. Graphics
 * are added and cleared from the frame thread, drawn on the UI thread.
 */
public class GraphicOverlay extends View
{
    private final Object lock = new Object();
    private final List<Graphic> graphics = new ArrayList<>();
    private int previewWidth;
    private int previewHeight;
    private int facing = Camera.CameraInfo.CAMERA_FACING_BACK;

    /**
     * Something drawn on the overlay; translateX/translateY map frame coordinates to the view's.
     */
    public abstract static class Graphic
    {
        private final GraphicOverlay overlay;

        public Graphic(GraphicOverlay overlay)
        {
            this.overlay = overlay;
        }

        public abstract void draw(Canvas canvas);

        /**
         * The front camera's image is mirrored, so its x is counted from the right.
         */
        public float translateX(float x)
        {
            float scaled = x * overlay.widthScale();
            if (overlay.facing == Camera.CameraInfo.CAMERA_FACING_FRONT)
                return overlay.getWidth() - scaled;
            return scaled;
        }

        public float translateY(float y)
        {
            return y * overlay.heightScale();
        }
    }

    public GraphicOverlay(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public static int toPixels(Context context, int dp)
    {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics()));
    }

    /**
     * The size of the frames (as seen in the view's orientation) and the camera's facing.
     */
    public void setCameraInfo(int previewWidth, int previewHeight, int facing)
    {
        this.previewWidth = previewWidth;
        this.previewHeight = previewHeight;
        this.facing = facing;
        postInvalidate();
    }

    // Until the camera reports its frame size, frame coordinates are taken as view coordinates.
    private float widthScale()
    {
        return previewWidth == 0 ? 1f : (float)getWidth() / previewWidth;
    }

    private float heightScale()
    {
        return previewHeight == 0 ? 1f : (float)getHeight() / previewHeight;
    }

    public void clear()
    {
        synchronized (lock)
        {
            graphics.clear();
        }
        postInvalidate();
    }

    public void add(Graphic graphic)
    {
        synchronized (lock)
        {
            graphics.add(graphic);
        }
        postInvalidate();
    }

    /**
     * Whether the rectangle (view coordinates) lies wholly inside the overlay.
     */
    public boolean contains(Rect rect)
    {
        return new Rect(0, 0, getWidth(), getHeight()).contains(rect);
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);
        synchronized (lock)
        {
            for (Graphic graphic : graphics)
                graphic.draw(canvas);
        }
    }
}
