/*
 * Holds paging settings (cursor, order, page size), with static normalize helpers that supply a
 * missing object and cap its size.
 */
package com.fenlerel.connect.common.files;

public class ListOptions {

    private String cursor;

    private String order;

    /**
     * Marks a size that was never set.
     */
    private static final int DEFAULT_SIZE = -1;

    private int size;

    public String getCursor() {
        return cursor;
    }

    public String getOrder() {
        return order;
    }

    public int getSize() {
        return size;
    }

    public void setCursor(String cursor) {
        this.cursor = cursor;
    }

    public void setOrder(String order) {
        this.order = order;
    }

    public void setSize(int size) {
        this.size = size;
    }

    public ListOptions() {
        this.size = DEFAULT_SIZE;
    }

    /**
     * Uses a page size of 100 when options is null.
     */
    public static ListOptions normalize(ListOptions options) {
        return ListOptions.normalize(options, 100);
    }

    /**
     * A non-null options is returned untouched, so size applies only to the newly built object,
     * whose cursor is null.
     */
    public static ListOptions normalize(ListOptions options, int size) {
        if (options == null)
            options = new ListOptions(null, size);
        return options;
    }
    public ListOptions(String example) {
        this.cursor = "nextCursor";
        this.order = null;
        this.size = 100;
    }

    /**
     * Clamps in place, so the caller's object changes, e.g. size 500 with maxSize 200 becomes 200.
     * The default -1 stays -1 under any non-negative maxSize.
     */
    public static ListOptions normalize(ListOptions options, int size, int maxSize) {
        options = ListOptions.normalize(options, size);
        if (options.getSize() > maxSize) {
            options.setSize(maxSize);
        }
        return options;
    }

    public ListOptions(String cursor, int size) {
        this.cursor = cursor;
        this.size = size;
    }
}
