package com.fenlerel.msdict.viewer;

import java.util.ArrayList;

/**
 * Back stack of the pages shown in one article view: each entry is a URL and the scroll offset
 * last seen on it. The current entry is the page on screen; entries after it are pages left by
 * going back.
 */
public class NavigationHistory {

    private final ArrayList<String> urls = new ArrayList<>();
    private final ArrayList<Integer> positions = new ArrayList<>();
    private int current = -1;

    /**
     * Drops the entries after the current one and adds url as the new current entry, at offset 0.
     */
    public void push(String url) {
        truncateForward();
        urls.add(url);
        positions.add(0);
        current = urls.size() - 1;
    }

    public int size() {
        return urls.size();
    }

    public String getCurrentUrl() {
        return current < 0 ? null : urls.get(current);
    }

    public boolean hasPrevious() {
        return current > 0;
    }

    public void goBack() {
        if (hasPrevious()) {
            current--;
        }
    }

    public void setCurrentPosition(int position) {
        if (current >= 0) {
            positions.set(current, position);
        }
    }

    public int getCurrentPosition() {
        return current < 0 ? 0 : positions.get(current);
    }

    public void truncateForward() {
        while (urls.size() > current + 1) {
            urls.remove(urls.size() - 1);
            positions.remove(positions.size() - 1);
        }
    }

    public String getUrlAt(int index) {
        return urls.get(index);
    }

    public int getPositionAt(int index) {
        return positions.get(index);
    }
}
