/*
 * Draws and measures rich-text runs on an Android Canvas, converting the caller's integer source
 * units to device pixels by multiplying by scale and converting back with rounding. setFont picks
 * a text size and typeface from integer keys and caches them so repeated calls with the same keys
 * skip the work, while setScale, setTextScaleValue and setZoom invalidate those caches. In caps
 * mode 1, measureText, drawText and measureChar split text into runs of ASCII lower-case and other
 * characters and render lower-case runs as upper case at a smaller size. Every drawing call made
 * while no canvas is attached sets a flag that isCanvasMissing reports, and setCanvas clears it.
 */
package com.fenlerel.msdict.viewer.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import app.ads2.TimestampHolder;
import rtf.Dimensioned;
import rtf.TextRenderer;

public class CanvasTextRenderer
        implements TextRenderer {

    /**
     * One Paint is shared by text, rectangles, lines and points, so each drawing method sets the
     * colour it needs before drawing.
     */
    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Refreshed in place by setFont only when the size or typeface changed; getLineHeight and
     * getDescent read it.
     */
    private Paint.FontMetrics fontMetrics = paint.getFontMetrics();
    private DisplayMetrics displayMetrics;
    private Canvas canvas;
    /**
     * Set when a fill, line, point, text, image or clip call arrives without a canvas, so the
     * caller can tell that output was lost and redraw later.
     */
    private boolean needsRedraw;
    protected int textColor = Color.BLACK;
    protected int strokeColor = Color.BLACK;
    protected int fillColor = Color.WHITE;
    /**
     * Reused one-element buffers, so measureChar allocates nothing per call.
     */
    protected char[] singleChar = new char[1];
    protected float[] charWidths = new float[1];
    private int fontMode;
    private ArticleView.ArticleDrawer drawer;
    /**
     * The three cache keys start at -1 so the first setFont always computes size and typeface.
     */
    private int cachedSizeKey = -1;
    private int cachedStyleFlags = -1;
    private int cachedFaceKey = -1;
    /**
     * Pixel size for upper-cased lower-case letters in caps mode 1; only updateSmallCapsSize
     * assigns it.
     */
    private float smallCapsSize;
    private float scale = 1.0f;
    private Typeface fallbackTypeface;
    /**
     * Selects which of the two fixed colours pickColor returns.
     */
    public boolean dimmed = false;
    /**
     * Zoom and textScale multiply into the pixel size in setFont, together with scale and the
     * display's scaledDensity.
     */
    float zoom = 1;
    float textScale = 1;

    /**
     * Display metrics are read once here, so later density changes do not reach setFont. The asset
     * typeface is the one used for typeface keys 1 to 3.
     */
    public CanvasTextRenderer(Context context) {
        WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
        displayMetrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(displayMetrics);

        fallbackTypeface = Typeface.createFromAsset(context.getAssets(), "fonts/MSANDRSYM.ttf");
    }

    public void setCanvas(Canvas canvas) {
        this.canvas = canvas;
        needsRedraw = false;
    }

    public void setDrawer(ArticleView.ArticleDrawer drawer) {
        this.drawer = drawer;
    }

    public boolean isCanvasMissing() {
        return needsRedraw;
    }

    /**
     * Clearing all three cache keys forces the next setFont to recompute size, typeface and
     * metrics with the new factor.
     */
    public void setScale(float scale) {
        this.scale = scale;
        cachedSizeKey = -1;
        cachedStyleFlags = -1;
        cachedFaceKey = -1;
    }

    public void setTextScaleValue(float scale) {
        this.textScale = scale;
        cachedSizeKey = -1;
        cachedStyleFlags = -1;
        cachedFaceKey = -1;
    }

    protected float toDevice(int srcUnits) {
        return srcUnits * scale;
    }

    /**
     * Rounds to nearest for non-negative values: with scale 2, 7.2 device pixels becomes (int)(3.6
     * + 0.5) = 4.
     */
    protected int fromDevice(float deviceUnits) {
        return (int)(deviceUnits / scale + 0.5);
    }

    @Override
    public boolean supportsSmallCaps() {
        return true;
    }

    @Override
    public boolean supportsImages() {
        return true;
    }

    @Override
    public void beginDrawing(int width, int lineHeight, int baseline) {
    }

    @Override
    public void endDrawing() {
    }

    @Override
    public void setFont(int typeface, int style, int stylebits, int capsMode) {
        fontMode = capsMode;
        boolean updateMetrics = false;
        // Size is keyed on style alone. Style 2 with scale 1, zoom 1, scaledDensity 2 and
        // textScale 1 gives 18 * 2 = 36 px; styles other than 0, 2 and 3 get 16 points.
        if (cachedSizeKey != style) {
            // First determine the font size, then scale it to pixels
            float desiredPoints = 16;
            switch (style) {
                case 0:
                    desiredPoints = 14;
                    break;
                case 2:
                    desiredPoints = 18;
                    break;
                case 3:
                    desiredPoints = 20;
                    break;
            }
            desiredPoints *= scale * zoom * displayMetrics.scaledDensity * textScale;
            paint.setTextSize(desiredPoints);
            cachedSizeKey = style;
            updateMetrics = true;
        }
        int androidStyle = Typeface.NORMAL;
        // Bit 2 of stylebits requests bold and bit 4 requests italic; other bits are ignored here.
        if ((stylebits & 2) != 0) {
            androidStyle |= Typeface.BOLD;
        }
        if ((stylebits & 4) != 0) {
            androidStyle |= Typeface.ITALIC;
        }
        if (cachedStyleFlags != androidStyle || cachedFaceKey != typeface) {
            Typeface basicTypeface = null;
            switch (typeface) {
                case 1:
                case 2:
                case 3:
                    basicTypeface = fallbackTypeface;
                    break;
                case 4:
                    basicTypeface = Typeface.create(Typeface.SERIF, androidStyle);
                    break;
                case 5:
                    basicTypeface = Typeface.create(Typeface.SANS_SERIF, androidStyle);
                    break;
                case 6:
                    basicTypeface = Typeface.create("Cursive", androidStyle);
                    break;
                case 7:
                    basicTypeface = Typeface.create("Fantasy", androidStyle);
                    break;
                case 8:
                    basicTypeface = Typeface.create(Typeface.MONOSPACE, androidStyle);
                    break;
                default:
                    basicTypeface = Typeface.defaultFromStyle(androidStyle);
                    break;
            }
            // styles requested but not provided by the typeface are simulated
            int missingStyle = ~basicTypeface.getStyle() & androidStyle;
            if ((missingStyle & Typeface.BOLD) != 0) {
                paint.setFakeBoldText(true);
            } else {
                paint.setFakeBoldText(false);
            }
            if ((missingStyle & Typeface.ITALIC) != 0) {
                paint.setTextSkewX(-0.25f);
            } else {
                paint.setTextSkewX(0.0f);
            }
            paint.setTypeface(basicTypeface);
            cachedStyleFlags = androidStyle;
            cachedFaceKey = typeface;
            updateMetrics = true;
        }
        if (updateMetrics) {
            paint.getFontMetrics(fontMetrics);
        }
        // Runs on every call, even on cache hits, because capsMode may have changed while size and
        // face stayed the same.
        updateSmallCapsSize();
    }

    /**
     * Scales the text size by the ratio of the x-height to the cap height. Both tops are negative,
     * so the ratio is positive: size 32 with 'A' top -23 and 'a' top -17 gives 32 * 17 / 23, about
     * 23.7. In other modes the old value is kept.
     */
    protected void updateSmallCapsSize() {
        if (fontMode == 1) {
            Rect textBounds = new Rect();
            paint.getTextBounds("A", 0, 1, textBounds);
            float capsHeight = textBounds.top; // ascender height
            paint.getTextBounds("a", 0, 1, textBounds);
            float xHeight = textBounds.top; // x-height
            float size = paint.getTextSize();
            smallCapsSize = size * xHeight / capsHeight; // Note: may exceed size if the font is odd.
        }
    }

    /**
     * Only ASCII a to z are converted, through toUpperChar.
     */
    protected static char[] toUpperCopy(char[] src, int start, int count) {
        // src[start..start+count-1] is the source text.
        // Create an upper-case copy of this substring and return it.
        char[] dst = new char[count];
        for (int i = count - 1; i >= 0; --i) {
            dst[i] = CanvasTextRenderer.toUpperChar(src[i + start]);
        }
        return dst;
    }

    /**
     * Precondition: the length value is at least 1, since the first character is read unchecked.
     * It advances the position past one run of same-case characters and subtracts the run length.
     * For "abCD" from 0 with length 4 it returns true, leaving position 2 and length 2.
     */
    protected static boolean scanRun(char[] text, TimestampHolder posHolder, TimestampHolder lenHolder) {
        // text[pos..pos+len-1] is the text to scan
        // get the next run of lower-case or non-lower-case letters
        //fetch values from the holders
        int pos = (int) posHolder.value;
        int len = (int) lenHolder.value;
        int end = pos + len;
        // scan
        boolean scanLower = isLowerCase(text[pos++]);
        while (pos < end && isLowerCase(text[pos]) == scanLower) {
            ++pos;
        }
        //store position and length
        lenHolder.value -= pos - posHolder.value;
        posHolder.value = pos;
        return scanLower;
    }

    protected static boolean isLowerCase(char ch) {
        return 'a' <= ch && ch <= 'z';
    }

    protected static char toUpperChar(char c) {
        if (isLowerCase(c)) {
            c = (char) (c + 'A' - 'a');
        }
        return c;
    }

    void drawChars(char[] text, int pos, int length, float x, float y) {
        canvas.drawText(text, pos, length, x, y, paint);
    }

    @Override
    public void resetColors() {
        textColor = Color.BLACK;
        strokeColor = Color.BLACK;
        fillColor = Color.WHITE;
    }

    @Override
    public void setTextColor(long color) {
        // OR-ing in 0xff000000 forces full opacity whatever the upper bits of the incoming value
        // are; setFillColor and setStrokeColor do the same.
        textColor = 0xff000000 | (int) color;
    }

    @Override
    public long pickColor(long color, long styleBits) {
        // The result depends only on dimmed: opaque grey when false, an opaque blue shade when
        // true.
        if (!dimmed) {
            return 0xff808080;
        }
        return 0xff386092;
    }

    @Override
    public long blendColors(long odd, long even) {
        return Color.WHITE;
    }

    @Override
    public void setFillColor(long color) {
        fillColor = 0xff000000 | (int) color;
    }

    @Override
    public void fillRect(int left, int top, int right, int bottom) {
        if (canvas == null) {
            needsRedraw = true;
            return;
        }
        // The style is restored so that later text drawn with the shared paint is not affected by
        // FILL.
        Paint.Style savedStyle = paint.getStyle();
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(fillColor);
        canvas.drawRect(toDevice(left), toDevice(top), toDevice(right), toDevice(bottom), paint);
        paint.setStyle(savedStyle);
    }

    @Override
    public void strokeRect(int left, int top, int right, int bottom) {
    }

    @Override
    public void clipRect(int left, int top, int right, int bottom) {
        if (canvas == null) {
            needsRedraw = true;
        }
    }

    @Override
    public void setStrokeColor(long color) {
        strokeColor = 0xff000000 | (int) color;
    }

    @Override
    public void drawImage(int x, int y, Dimensioned imageRef, float scale) {
        if (drawer == null) {
            return;
        }
        if (canvas == null) {
            needsRedraw = true;
            return;
        }
        // The canvas is scaled by renderer scale times image scale, and the coordinates are
        // divided by the image scale, so the drawer works in image units. With this.scale 2, scale
        // 0.5 and x 100, the drawer gets 200 and the canvas factor is 1. The inverse scale
        // afterwards restores the canvas.
        canvas.scale(this.scale * scale, this.scale * scale);
        drawer.drawImage(canvas, paint, (int) (x / scale + 0.5), (int) (y / scale + 0.5), imageRef);
        canvas.scale(1 / (this.scale * scale), 1 / (this.scale * scale));
    }

    @Override
    public void drawLine(int x, int y, int x2, int y2) {
        if (canvas == null) {
            needsRedraw = true;
            return;
        }
        paint.setColor(strokeColor);
        canvas.drawLine(toDevice(x), toDevice(y), toDevice(x2), toDevice(y2), paint);
    }

    @Override
    public int getLineHeight() {
        // Ascent is negative in Android font metrics, so -ascent + descent is the full line
        // height, converted back to source units.
        return fromDevice(-fontMetrics.ascent + fontMetrics.descent);
    }

    @Override
    public int getDescent() {
        return fromDevice(fontMetrics.descent);
    }

    @Override
    public int measureChar(char ch) {
        // In caps mode 1 a lower-case letter is measured as its upper-case form at the small-caps
        // size, and the paint size is restored afterwards.
        if (fontMode == 1 && isLowerCase(ch)) {
            singleChar[0] = toUpperChar(ch);
            float savedTextSize = paint.getTextSize();
            paint.setTextSize(smallCapsSize);
            paint.getTextWidths(singleChar, 0, 1, charWidths);
            paint.setTextSize(savedTextSize);
        } else {
            singleChar[0] = ch;
            paint.getTextWidths(singleChar, 0, 1, charWidths);
        }
        return fromDevice(charWidths[0]);
    }

    @Override
    public int measureText(char[] text, int pos, int length) {
        // Each loop pass consumes one run from scanRun, and start follows the new position. For
        // "Hello", 'H' is measured at full size and "ELLO" at smallCapsSize, and the two widths
        // are summed before converting back.
        if (fontMode != 1) {
            return fromDevice(paint.measureText(text, pos, length));
        } else {
            float resultWidth = 0.0f;
            int start = pos;
            int len = length;
            boolean scanLower = false;
            TimestampHolder lenHolder = new TimestampHolder();
            lenHolder.value = len;
            TimestampHolder posHolder = new TimestampHolder();
            posHolder.value = start;
            while (lenHolder.value > 0) {
                scanLower = scanRun(text, posHolder, lenHolder);
                int end = (int) posHolder.value;
                int runLength = end - start;
                if (scanLower) {
                    float oldSize = paint.getTextSize();
                    paint.setTextSize(smallCapsSize);
                    char[] upperCopy = toUpperCopy(text, start, runLength);
                    resultWidth += paint.measureText(upperCopy, 0, runLength);
                    paint.setTextSize(oldSize);
                } else {
                    resultWidth += paint.measureText(text, start, runLength);
                }
                start = end;
            }
            return fromDevice(resultWidth);
        }
    }

    @Override
    public void drawText(char[] text, int pos, int length, int dx, int dy) {
        if (canvas == null) {
            needsRedraw = true;
            return;
        }
        // The text colour is set on every call because fill, line and point calls change the
        // shared paint colour.
        paint.setColor(textColor);
        if (fontMode != 1) {
            drawChars(text, pos, length, toDevice(dx), toDevice(dy));
            return;
        }
        int start = pos;
        int len = length;
        float x = toDevice(dx);
        boolean scanLower = false;
        TimestampHolder lenHolder = new TimestampHolder();
        lenHolder.value = len;
        TimestampHolder posHolder = new TimestampHolder();
        posHolder.value = start;
        // Same run split as measureText, drawn at one shared baseline. After each run, x advances
        // by that run's measured width at the size it was drawn in.
        while (lenHolder.value > 0) {
            scanLower = scanRun(text, posHolder, lenHolder);
            int end = (int) posHolder.value;
            int runLength = end - start;
            if (scanLower) {
                float oldSize = paint.getTextSize();
                paint.setTextSize(smallCapsSize);
                char[] upperCopy = toUpperCopy(text, start, runLength);
                canvas.drawText(upperCopy, 0, runLength, x, toDevice(dy), paint);
                x += paint.measureText(upperCopy, 0, runLength);
                paint.setTextSize(oldSize);
            } else {
                drawChars(text, start, runLength, x, toDevice(dy));
                x += paint.measureText(text, start, runLength);
            }
            start = end;
        }
    }

    public float getTextScale() {
        return textScale;
    }

    @Override
    public int getFontCount() {
        // Matches the typeface keys 1 to 7 that setFont maps to specific fonts.
        return 7;
    }

    @Override
    public void setZoom(float zoom) {
        // Only the size cache depends on zoom, so the typeface cache is kept; metrics refresh on
        // the next setFont.
        if (this.zoom != zoom) {
            this.zoom = zoom;
            cachedSizeKey = -1;
        }
    }

    @Override
    public void drawPoint(int x, int y) {
        if (canvas == null) {
            needsRedraw = true;
            return;
        }
        paint.setColor(strokeColor);
        canvas.drawPoint(toDevice(x), toDevice(y), paint);
    }

    @Override
    public boolean canDrawText() {
        return true;
    }

    @Override
    public void detachCanvas() {
        // The flag is cleared only if a canvas was attached.
        if (canvas != null) {
            canvas = null;
            needsRedraw = false;
        }
    }
}
