/*
 * Answers a backup offer with a list of items, each tagged with a Type and carrying its local path
 * and, where present, a file id, a parent id and a hash, all as plain mutable bean properties.
 */
package com.fenlerel.connect.common.files;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

public class OfferBackupResponse {

    /**
     * No code here interprets these constants; callers read them from each item.
     */
    public static enum Type {
        SAMEHASH,
        NOTFOUND,
        DIFFHASH
    }

    /**
     * NonNull and Nullable are androidx lint hints that mark which fields may be absent; nothing
     * here enforces them at runtime.
     */
    @NonNull
    private List<Item> items;

    public OfferBackupResponse() {
        items = new ArrayList<OfferBackupResponse.Item>();
    }

    /**
     * Stores the given list itself, so later changes the caller makes to that list show through
     * getItems().
     */
    public OfferBackupResponse(List<Item> items) {
        this.items = items;
    }

    public List<Item> getItems() {
        return items;
    }

    public void setItems(List<Item> items) {
        this.items = items;
    }

    public static class Item {

        @NonNull
        private Type type;

        @Nullable
        private FileId fileId;

        @Nullable
        private FileId parentId;

        @NonNull
        private String localPath;

        @Nullable
        private String hash;

        /**
         * Leaves every field null, including those marked NonNull, until the setters run.
         */
        public Item() {

        }

        public FileId getFileId() {
            return fileId;
        }

        public String getHash() {
            return hash;
        }

        public String getLocalPath() {
            return localPath;
        }

        public FileId getParentId() {
            return parentId;
        }

        public Type getType() {
            return type;
        }

        public void setFileId(FileId fileId) {
            this.fileId = fileId;
        }

        public void setHash(String hash) {
            this.hash = hash;
        }

        public void setLocalPath(String localPath) {
            this.localPath = localPath;
        }

        public void setParentId(FileId parentId) {
            this.parentId = parentId;
        }

        public void setType(Type type) {
            this.type = type;
        }

        /**
         * Stores all five values as given, nulls included.
         */
        public Item(Type type, FileId fileId, FileId parentId, String localPath, String hash) {
            this.type = type;
            this.fileId = fileId;
            this.parentId = parentId;
            this.localPath = localPath;
            this.hash = hash;
        }
    }
}
