/*
 * Turns Vision text detections into overlay graphics and word callbacks. On each result it clears
 * the overlay, then handles every line in every detected block: it builds an OverlayTextElement
 * and maps its bounding box to screen coordinates. If the overlay accepts that rectangle, the line
 * is drawn and its words are reported to the listener.
 */
package com.fenlerel.msdict.ocr;

import android.graphics.Rect;
import android.util.SparseArray;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.text.TextBlock;
import com.fenlerel.msdict.ocr.ui.camera.GraphicOverlay;

public class TextDetectionProcessor extends WordDetectorBase implements Detector.Processor<TextBlock>
{
    TextDetectionProcessor(GraphicOverlay overlay, WordListener listener)
    {
        super(overlay, listener);
    }

    /**
     * Called by the detector to deliver detection results.
     */
    @Override
    public void receiveDetections(Detector.Detections<TextBlock> detections)
    {
        // Clearing first means the overlay shows only the latest result's text.
        overlay.clear();
        SparseArray<TextBlock> localDetections = detections.getDetectedItems();
        for (int i = 0; i < localDetections.size(); ++i)
        {
            TextBlock item = localDetections.valueAt(i);
            processTextBlock(item);
        }
    }

    private void processTextBlock(TextBlock item)
    {
        item.getComponents().forEach(text ->
        {
            OverlayTextElement textGraphic = new OverlayTextElement(overlay, text);
            Rect rect = toScreenRect(textGraphic);
            // Lines whose screen rectangle overlay.contains rejects are neither drawn nor
            // reported.
            if (overlay.contains(rect))
            {
                overlay.add(textGraphic);
                notifyListener(extractWords(text.getValue()));
            }
        });
    }

    protected Rect toScreenRect(OverlayTextElement elem)
    {
        int rectLeft = elem.getText().getBoundingBox().left;
        int rectTop = elem.getText().getBoundingBox().top;
        int rectRight = elem.getText().getBoundingBox().right;
        int rectBottom = elem.getText().getBoundingBox().bottom;

        // Each edge is mapped on its own with translateX or translateY and truncated to int.
        int left = (int)elem.translateX(rectLeft);
        int top = (int)elem.translateY(rectTop);
        int right = (int)elem.translateX(rectRight);
        int bottom = (int)elem.translateY(rectBottom);

        return new Rect(left, top, right, bottom);
    }
}
