package com.fenlerel.msdict.viewer;

import app.ads2.PopupAds;

/**
 * The main screen as DataComponent's host: popups, search texts and load events are handed to it.
 */
public interface MainCallbacks {
    void onPopupRequested(PopupAds.PopupType popup);

    void onSearchText(String text, String from, boolean isShown);

    void onLoadDone();

    void onSubscriptionDismissedPlaceholder();
}
