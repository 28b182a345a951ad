package com.fenlerel.msdict.viewer.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.fenlerel.msdict.viewer.TextSizeRequestListener;

import app.dialogs.ThemeActivity;
import app.media.AudioPlaybackCallback;
import rtf.Dimensioned;
import rtf.Document;
import rtf.ImageLoader;
import rtf.ProfileManager;
import rtf.Rect2;
import rtf.TextLayout;

/**
 * Shows an article Document: lays it out to the view's width (TextLayout), draws it through a
 * CanvasTextRenderer, scrolls by drag and D-pad, zooms by pinch and reports taps on links and
 * words to its OnLinkListener. Images are loaded by the ImageLoader and drawn by the
 * ArticleDrawer. The progress listener shows loading while the view waits for a document, and
 * has the page swipe locked during a pinch.
 */
public class ArticleView extends View implements PinchZoomDetector.ScaleListener {

    public interface ArticleDrawer {
        void drawImage(Canvas canvas, Paint paint, int x, int y, Dimensioned image);
    }

    public interface OnLinkListener {
        /**
         * A link was followed; lang is the dictionary it names (attribute 3), or null.
         */
        void onLinkClicked(String url, String lang, AudioPlaybackCallback callback);

        /**
         * A word that is no link was tapped.
         */
        void onWordClicked(String word, String lang);
    }

    private final CanvasTextRenderer renderer;
    private final TextLayout layout;
    private final ProfileManager docView;
    private final PinchZoomDetector pinch = new PinchZoomDetector();
    private final GestureDetector gestures;
    private KeyHandler keyHandler;
    private OnLinkListener linkListener;
    private TextSizeRequestListener progressListener;
    private boolean zoomEnabled;
    private boolean interactive;
    private boolean restricted;
    private boolean linksEnabled = true;
    private float zoom = 1;
    private float pinchStartZoom;

    public ArticleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        renderer = new CanvasTextRenderer(context);
        layout = new TextLayout(renderer, new Rect2(), null, ThemeActivity.isDarkTheme(context));
        docView = new ProfileManager(this, layout);
        pinch.setListener(this);
        gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent down, MotionEvent e, float dx, float dy) {
                docView.scrollHorizontally(-(int) dx);
                docView.scrollTo(getScrollY() + (int) dy, false, false);
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                tap((int) e.getX() + getScrollX(), (int) e.getY() + getScrollY());
                return true;
            }
        });
        setFocusable(true);
        setInteractive(true);
    }

    public void setDocument(Document document) {
        layout.setDocument(document);
        docView.reset();
        scrollTo(0, 0);
        requestLayout();
        if (progressListener != null && document != null) {
            progressListener.hideLoading();
        }
        invalidate();
    }

    /**
     * Empties the view until the next document comes.
     */
    public void clearDocument() {
        setDocument(null);
        if (progressListener != null) {
            progressListener.showLoading();
        }
    }

    /**
     * No document is coming any more.
     */
    public void cancelLoading() {
        if (progressListener != null) {
            progressListener.hideLoading();
        }
    }

    /**
     * Shows the document again from its top, as after it was changed in place.
     */
    public void reload() {
        setDocument(layout.getDocument());
    }

    /**
     * Lays the document out again (after a change of text size or images), keeping the scroll
     * position as far as it still fits.
     */
    public void relayout() {
        layout.relayout();
        docView.scrollTo(getScrollY(), false, false);
        invalidate();
    }

    public ProfileManager getDocView() {
        return docView;
    }

    /**
     * The article's plain text; each paragraph ends with a line break.
     */
    public String getText() {
        StringBuilder text = new StringBuilder();
        for (Document n = layout.getDocument(); n != null; n = n.getNext()) {
            if (n.kind() == 2 && text.length() > 0 && text.charAt(text.length() - 1) != '\n') {
                text.append('\n');
            } else if (n.kind() == 1 && n.getText() != null) {
                text.append(n.getText());
            } else if (n.kind() == 10) {
                text.append('\n');
            }
        }
        return text.length() > 0 && text.charAt(text.length() - 1) != '\n' ? text.append('\n').toString() : text.toString();
    }

    /**
     * The dictionary (attribute 3) of the text at the selection, or null.
     */
    public String getSelectedLanguage() {
        return docView.getAttributeAt(docView.getSelectionStart(), 3);
    }

    public int getDocumentHeightInPixels() {
        return layout.getHeight();
    }

    public int getDocumentLength() {
        return getDocumentHeightInPixels();
    }

    public void scrollToOffset(int offset) {
        docView.scrollToOffset(offset);
    }

    public int getCurrentOffset() {
        return docView.getScrollPosition();
    }

    /**
     * "normal", or a step of the text size bar, 3 being normal.
     */
    public void setTextSize(String size) {
        float scale = 1;
        try {
            scale = 1 + 0.15f * (Integer.parseInt(size) - 3);
        } catch (NumberFormatException e) {
            // "normal"
        }
        renderer.setTextScaleValue(scale);
        relayout();
    }

    public void setZoomEnabled(boolean enabled) {
        zoomEnabled = enabled;
    }

    /**
     * An interactive view reports taps on words and moves a selection with the D-pad; any view
     * reports taps on links.
     */
    public void setInteractive(boolean interactive) {
        this.interactive = interactive;
        keyHandler = interactive ? new ArticleKeyNavigator() : new DefaultKeyHandler();
    }

    /**
     * A restricted view reports no taps.
     */
    public void setRestricted(boolean restricted) {
        this.restricted = restricted;
    }

    public void setLinksEnabled(boolean enabled) {
        linksEnabled = enabled;
    }

    public void setProgressListener(TextSizeRequestListener listener) {
        progressListener = listener;
    }

    public void setImageLoader(ImageLoader loader) {
        layout.setImageLoader(loader);
    }

    public void setImageDrawer(ArticleDrawer drawer) {
        renderer.setDrawer(drawer);
    }

    public void setOnLinkListener(OnLinkListener listener) {
        linkListener = listener;
    }

    public void followLink(Document link, String lang) {
        if (linkListener != null) {
            linkListener.onLinkClicked(link.getAttribute(1), lang, null);
        }
    }

    /**
     * Opens the article at url, for the text title chosen in this one.
     */
    public void openArticle(String title, String url) {
        if (linkListener != null) {
            linkListener.onLinkClicked(url, getSelectedLanguage(), null);
        }
    }

    void tap(int x, int y) {
        int offset = layout.offsetAt(x, y, true);
        if (restricted || offset < 0) {
            return;
        }
        ProfileManager.Match link = docView.getLinkAt(offset);
        if (link != null && linksEnabled) {
            followLink(link.link, docView.getLinkText(link.start, 3));
            return;
        }
        ProfileManager.Match word = docView.getMatchAt(offset);
        if (word != null && interactive && linkListener != null) {
            linkListener.onWordClicked(docView.getTextRange(word.start, word.length, false),
                    docView.getAttributeAt(offset, 3));
        }
    }

    /**
     * Without a fixed height (wrap_content, or inside a scroll view, as on the About page) the view
     * is as high as its document laid out at its width.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY) {
            layout.setWidth(getMeasuredWidth());
            setMeasuredDimension(getMeasuredWidth(), resolveSize(layout.getHeight(), heightMeasureSpec));
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (w != oldw) {
            layout.setWidth(w);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        renderer.setCanvas(canvas);
        layout.draw(new Rect2(getScrollX(), getScrollY(), getWidth(), getHeight()));
        renderer.detachCanvas();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (zoomEnabled && pinch.handleTouch(event)) {
            return true;
        }
        return gestures.onTouchEvent(event) || super.onTouchEvent(event);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyHandler.handleKey(keyCode, event, this)) {
            invalidate();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onPinchStart(PinchZoomDetector detector) {
        pinchStartZoom = zoom;
        if (progressListener != null) {
            progressListener.setSwipeLocked(true);
        }
    }

    @Override
    public void onPinchUpdate(PinchZoomDetector detector) {
        zoom = Math.max(0.5f, Math.min(pinchStartZoom * detector.getScaleFactor(), 3f));
        renderer.setZoom(zoom);
        relayout();
    }

    @Override
    public void onPinchEnd(PinchZoomDetector detector) {
        if (progressListener != null) {
            progressListener.setSwipeLocked(false);
        }
    }
}
