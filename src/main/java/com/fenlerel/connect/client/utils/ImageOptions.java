package com.fenlerel.connect.client.utils;

/**
 * How ImageLoader gets an image.
 */
public abstract class ImageOptions {
    /**
     * DEFAULT: from the memory cache when it is there, else downloaded (through Volley's disk cache).
     */
    public enum Mode {
        DEFAULT
    }
}
