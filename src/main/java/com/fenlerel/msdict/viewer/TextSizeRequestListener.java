package com.fenlerel.msdict.viewer;

/**
 * What an article page asks of the screen that holds it: the text size menu, the title, the
 * loading bar, the audio button and locking the swipe between pages.
 */
public interface TextSizeRequestListener {

    void showTextSizeMenu();

    void onTitleUpdated(String title);

    void showLoading();

    void hideLoading();

    void updateAudioButton(String info);

    void setSwipeLocked(boolean locked);

    default void showProgress() {
        showLoading();
    }

    default void hideProgress() {
        hideLoading();
    }

    /** The article asked for is not opened (the word counter is shown instead). */
    default void onRequest() {
        hideLoading();
    }
}
