/*
 * Lists local files, each with its path and hash, to offer for backup, plus a static helper that
 * derives the parent directory of a local path.
 */
package com.fenlerel.connect.common.files;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class OfferBackupRequest {

    /**
     * The androidx NonNull annotation is a lint hint only; nothing here rejects a null list.
     */
    @NonNull
    private List<Item> items;

    public OfferBackupRequest() {
        items = new ArrayList<>();
    }

    /**
     * Keeps everything up to and including the last "/", e.g. "docs/a.txt" gives "docs/" and
     * "/a.txt" gives "/". A path already ending in "/" is returned unchanged, and one without "/"
     * yields null. localPath must not be null.
     */
    public static String loadLocalParentPath(String localPath) {
        if (!localPath.contains("/")) {
            return null;
        }

        String localParentPath = !localPath.endsWith("/") ? localPath.substring(0, localPath.lastIndexOf("/") + 1) : localPath;
        if (localParentPath.isEmpty()) {
            localParentPath = "/";
        }
        return localParentPath;
    }

    public List<Item> getItems() {
        return items;
    }

    public void setItems(List<Item> items) {
        this.items = items;
    }

    public static class Item {

        @NonNull
        private String localPath;

        @NonNull
        private String hash;

        public Item() {
        }

        public String getHash() {
            return hash;
        }

        public String getLocalPath() {
            return localPath;
        }

        public void setHash(String hash) {
            this.hash = hash;
        }

        public void setLocalPath(String localPath) {
            this.localPath = localPath;
        }

        public Item(String localPath, String hash) {
            this.localPath = localPath;
            this.hash = hash;
        }
    }

    /**
     * Arrays.asList gives a fixed-size list backed by the array, so adding to or removing from
     * getItems() throws UnsupportedOperationException.
     */
    public OfferBackupRequest(Item... items) {
        this.items = Arrays.asList(items);
    }
}
