package com.fenlerel.msdict.viewer.views;

import android.view.KeyEvent;

/**
 * What the D-pad and Enter keys do in an ArticleView.
 */
public interface KeyHandler {

    /**
     * @return true if the key was used
     */
    boolean handleKey(int keyCode, KeyEvent event, ArticleView view);
}
