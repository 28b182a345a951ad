/*
 * Runs a named setup step, measures its duration, and prints success or failure with the elapsed
 * milliseconds to standard output. Any Throwable is caught, so callers receive a fallback value
 * instead of an exception.
 */
package com.fenlerel.connect.common.util;

public class Initializer {
    public interface Callback<T> {
        T call() throws Throwable;
    }
    /**
     * Lets a lambda that returns nothing be used as a Callback: the lambda implements vcall, and
     * call then returns null.
     */
    public interface VoidCallback extends Callback<Void> {
        void vcall() throws Throwable;
        @Override
        default Void call() throws Throwable {
            vcall();
            return null;
        }
    }

    public static void init(String name, VoidCallback callback) {
        init(name, callback, null);
    }

    /**
     * Joins the parts with tabs on one line, then prints the stack trace of each part that is a
     * Throwable.
     */
    private static void log(Object...o) {
        StringBuilder builder = new StringBuilder();
        for(Object part:o)
            builder.append(part.toString()).append("\t");
        System.out.println(builder.toString().trim());
        for(Object part:o)
            if(part instanceof Throwable)
                ((Throwable)part).printStackTrace();
    }

    public static <T> T init(String name, Callback<T> callback) {
        return init(name, callback, null);
    }

    /**
     * On success the callback's result is returned; on any Throwable, def is returned. The
     * overloads without def pass null.
     */
    public static <T> T init(String name, Callback<T> callback, T def) {
        long start = System.currentTimeMillis();
        try {
            T result = callback.call();
            log(name+" initialization successfull", System.currentTimeMillis()-start);
            return result;
        } catch (Throwable e) {
            log(name+" initialization failure", System.currentTimeMillis()-start, e);
            return def;
        }
    }


}
