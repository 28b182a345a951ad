/*
 * Robolectric test of ArticleView on its own, under a plain Application. It builds an rtf Document
 * tree by hand, lays the view out 480 wide, sets the document, then checks the laid-out height and
 * the plain text. Taps through onTouchEvent are reported to an OnLinkListener either as a word or
 * as a link carrying the node's URL attribute.
 */
package com.fenlerel.msdict.viewer.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.SystemClock;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.List;

import app.media.AudioPlaybackCallback;
import rtf.Document;

/** The article view lays a document out and reports what a tap hits. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ArticleViewTest {

    /**
     * Sends a down and then an up 10 ms later at the same point straight to onTouchEvent, with no
     * view dispatch in between.
     */
    private static void tap(ArticleView view, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.onTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_UP, x, y, 0));
    }

    @Test
    public void laysTwoParagraphsOutAndReportsTheLinkTapped() {
        // Root with two children; the first holds a text node "Cat", the second a node with
        // attribute 1 set and a text node "Dog".
        Document root = Document.create(0);
        root.addChild(2).addChild(1).setText("Cat");
        Document link = root.addChild(2).addChild(7);
        link.setAttribute(1, "dict?idx=5");
        link.addChild(1).setText("Dog");

        final List<String> reported = new ArrayList<>();
        ArticleView view = new ArticleView(RuntimeEnvironment.getApplication(), null);
        view.setOnLinkListener(new ArticleView.OnLinkListener() {
            @Override
            public void onLinkClicked(String url, String lang, AudioPlaybackCallback callback) {
                reported.add("link " + url);
            }

            @Override
            public void onWordClicked(String word, String lang) {
                reported.add("word " + word);
            }
        });
        // Laying out before setDocument gives the document a 480-pixel width to lay itself out in.
        view.layout(0, 0, 480, 800);
        view.setDocument(root);

        int height = view.getDocumentHeightInPixels();
        assertTrue(height > 0);
        // Each text node's text ends with a newline in the plain text.
        assertEquals("Cat\nDog\n", view.getText());

        // With height 100, taps land at y 25, 75 and 110: the first hits "Cat" and is reported as
        // a word, the second hits the link and reports its URL, and the third falls below the
        // document and reports nothing, so two entries remain.
        tap(view, 1, height / 4f);
        tap(view, 1, height * 3 / 4f);
        tap(view, 1, height + 10);
        assertEquals(List.of("word Cat", "link dict?idx=5"), reported);
    }
}
