package com.fenlerel.msdict.viewer.views;

import android.graphics.PointF;
import android.view.MotionEvent;

/**
 * Tracks a two-finger pinch. scaleFactor is the current finger span divided by the span when the
 * pinch started.
 */
public class PinchZoomDetector {

    PointF focusPoint = new PointF();
    float startSpan;
    float scaleFactor;
    float lastSpan;
    public interface ScaleListener {

        public void onPinchStart(PinchZoomDetector detector);

        public void onPinchUpdate(PinchZoomDetector detector);

        public void onPinchEnd(PinchZoomDetector detector);
    }
    
    protected void updateMidpoint(MotionEvent ev) {
        // Updates the focusPoint at which the distance was initially measured.
        // focusPoint is the midpoint of the line separating the two fingers.
        float x = ev.getX(0) + ev.getX(1);
        float y = ev.getY(0) + ev.getY(1);
        focusPoint.set(x/2, y/2);
    }
    
    protected float spanDistance(MotionEvent ev) {
        // Returns the distance between the two fingers
        float dx = ev.getX(0) - ev.getX(1);
        float dy = ev.getY(0) - ev.getY(1);
        return (float)Math.sqrt(dx*dx + dy*dy);
    }

    public float getScaleFactor() {
        return scaleFactor;
    }
    public PointF getFocusPoint() {
        return focusPoint;
    }


    ScaleListener listener;
    boolean active = false;

    public boolean isIdle() {
        return !active;
    }

    // Returns true if the event was consumed (action was handled, perform no other actions)
    public boolean handleTouch(MotionEvent ev) {
        if (ev == null) {
            return false;
        }
        final int pointerCount = ev.getPointerCount();
        // Events with fewer than two pointers are never consumed. This includes the final
        // pointer-up, so the pinch ends on the first pointer lifted.
        if (pointerCount < 2) {
            return false;
        }
        int action = ev.getAction() & MotionEvent.ACTION_MASK;
        switch (action) {
        case MotionEvent.ACTION_MOVE:
            if (!active) {
                break;
            }
            float span = spanDistance(ev);
            // In case the two fingers are very close together, ignore them for calculating the scale factor
            final float minSpan = 10;
            // A span of 10 px or less leaves scaleFactor unchanged, but the move is still consumed
            // while the pinch is active.
            if (span > minSpan) {
                // Only update the listener if the distance has changed sufficiently.
                // This eliminates many callbacks
                final float jitterValue = 6; // must change by at least this amount to trigger a callback
                // Check if the change is greater than some jitter:
                if (lastSpan - span > jitterValue || lastSpan - span < -jitterValue) {
                    scaleFactor = span / startSpan;
                    lastSpan = span;
                    listener.onPinchUpdate(this);
                }
            }
            return true;
        case MotionEvent.ACTION_POINTER_UP:
            // Any pointer lifting ends the pinch, even with more than two fingers down.
            if (active) {
                active = false;
                listener.onPinchEnd(this);
                return true;
            }
            break;
        case MotionEvent.ACTION_POINTER_DOWN:
            // A pinch starts only when the fingers are more than 10 px apart. Otherwise moves are
            // ignored until the next pointer-down. The listener is called without a null check, so
            // it must be set first.
            startSpan = spanDistance(ev);
            final float minInitialSpan = 10;
            if (startSpan > minInitialSpan) {
                updateMidpoint(ev);
                scaleFactor = 1.0f;
                active = true;
                lastSpan = startSpan;
                listener.onPinchStart(this);
                return true;
            }
            break;
        }
        return false;
    }

    public void setListener(ScaleListener listener) {
        this.listener = listener;
    }

}
