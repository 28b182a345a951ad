/*
 * Holds one page of items plus the cursor for the next page. browseAll drives a PageLoader: it
 * starts from a null cursor, prints each page and feeds that page's cursor into the next load. The
 * String constructor builds its items by reflection through createItemExample.
 */
package com.fenlerel.connect.common.files;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

public class Pager<T> {

    private List<T> items;
    private String cursor;

    /**
     * Stops only when a page returns a null cursor, so a loader that always returns one loops
     * forever. A null page throws NullPointerException, and any Throwable from load propagates.
     */
    public static void browseAll(PageLoader loader) throws Throwable {
        String cursor = null;
        do {
            Pager page = loader.load(cursor);
            page.print(System.out);
            cursor = page.getCursor();
        } while (cursor != null);
    }

    /**
     * Calls className's public one-String constructor by reflection. Any failure there, such as an
     * unknown class or no such constructor, falls back to a FileResult. The cast is unchecked.
     */
    private T createItemExample(String className, int idx) {
        try {
            return (T) Class.forName(className).getConstructor(String.class).newInstance("test");
        } catch (Throwable e) {
            // fall back to a file result example
            return (T) new FileResult("test" + idx);
        }
    }

    public String getCursor() {
        return cursor;
    }

    public List<T> getItems() {
        return items;
    }

    /**
     * Needs items set; the no-arg constructor leaves the list null, which makes both this and
     * toString throw.
     */
    public void print(PrintStream out) {
        for (T item : items) {
            out.println(String.valueOf(item));
        }
        out.println("cursor = " + cursor);
    }

    public void setCursor(String cursor) {
        this.cursor = cursor;
    }

    public void setItems(List<T> items) {
        this.items = items;
    }

    @Override
    public String toString() {
        StringBuilder bd = new StringBuilder();
        for (T item : items) {
            bd.append(item);
            bd.append("\n");
        }
        bd.append("cursor = ");
        bd.append(cursor);
        return bd.toString();
    }

    public Pager() {
    }

    /**
     * Always fills exactly ten items and a fixed cursor.
     */
    public Pager(String className) {
        this.cursor = "encodedCursorString";
        this.items = new ArrayList<T>();
        for (int i = 0; i < 10; i++) {
            this.items.add(createItemExample(className, i));
        }
    }

    public Pager(List<T> items, String cursor) {
        this.items = items;
        this.cursor = cursor;
    }

    public interface PageLoader {

        Pager load(String cursor) throws Throwable;

    }

}
