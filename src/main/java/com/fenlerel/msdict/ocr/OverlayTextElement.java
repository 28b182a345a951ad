package com.fenlerel.msdict.ocr;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

import com.google.android.gms.vision.text.Text;
import com.fenlerel.msdict.ocr.ui.camera.GraphicOverlay;

/**
 * Draws one recognized piece of text on the overlay: its box and its value.
 */
public class OverlayTextElement extends GraphicOverlay.Graphic
{
    private final Text text;
    private final Paint boxPaint = new Paint();
    private final Paint textPaint = new Paint();

    public OverlayTextElement(GraphicOverlay overlay, Text text)
    {
        // Draws one recognized vision Text onto the camera overlay as a white outlined box, with
        // its value written at the box's bottom-left. Stroke width and text size go through
        // GraphicOverlay.toPixels with the overlay's context.
        super(overlay);
        this.text = text;

        boxPaint.setColor(Color.WHITE);
        // With the STROKE style only the outline is drawn, so the preview inside the box stays
        // visible.
        boxPaint.setStyle(Paint.Style.STROKE);
        boxPaint.setStrokeWidth(GraphicOverlay.toPixels(overlay.getContext(), 2));

        textPaint.setColor(Color.WHITE);
        textPaint.setTextSize(GraphicOverlay.toPixels(overlay.getContext(), 16));
    }

    public Text getText()
    {
        return text;
    }

    @Override
    public void draw(Canvas canvas)
    {
        RectF rect = new RectF(text.getBoundingBox());
        // The box arrives in frame coordinates, and each edge is mapped through translateX or
        // translateY before drawing.
        rect.set(translateX(rect.left), translateY(rect.top), translateX(rect.right), translateY(rect.bottom));
        // Mirrored for the front camera, so left and right may come swapped.
        rect.sort();
        canvas.drawRect(rect, boxPaint);
        // drawText takes the baseline as y, so the value sits just above the box's bottom edge,
        // inside it.
        canvas.drawText(text.getValue(), rect.left, rect.bottom, textPaint);
    }
}
