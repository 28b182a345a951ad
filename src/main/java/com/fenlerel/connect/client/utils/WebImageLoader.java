/*
 * Loads bitmaps by key through the shared ImageLoader and remembers failures per key. A later
 * request for a key that failed is answered at once with the same exception instead of being
 * retried. clearError forgets such a failure and invalidates the loader's entry, so the next
 * loadBitmap requests it again.
 */
package com.fenlerel.connect.client.utils;

import android.graphics.Bitmap;

import com.android.volley.NoConnectionError;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import com.fenlerel.connect.client.utils.ImageOptions;
import com.fenlerel.connect.client.utils.ImageLoader;

public abstract class WebImageLoader {
    public static String trackErrorsKey = "track_web_image_util_errors";
    /**
     * Maps each key to the Exception of its last failed load. An entry stays until clearError
     * removes it.
     */
    private static ConcurrentMap errorCache = new ConcurrentHashMap();

    static ConcurrentMap getErrorCache() {
        return errorCache;
    }

    public static void clearError(String key) {
        if (key == null) {
            return;
        }

        getErrorCache().remove(key);
        ImageLoader.getInstance().invalidate(key);
    }

    public static synchronized void loadBitmap(String key, final ImageCallback callback) {
        // ConcurrentHashMap rejects null keys, so a null key throws here, before the try block,
        // and reaches the caller instead of onError.
        Exception error = (Exception) getErrorCache().get(key);
        if (error != null) {
            // The cached exception is delivered on the calling thread, without touching the
            // loader.
            callback.onError(error);
        } else {
            try {
                ImageLoader.getInstance().load(key, new ImageLoader.ResponseListener() {
                    protected void deliverBitmap(Bitmap bitmap) {
                        // A null bitmap is reported through onError.
                        if (bitmap != null) {
                            callback.onLoaded(bitmap);
                        } else {
                            callback.onError(new Exception("No bitmap decoded"));
                        }
                    }

                    @Override
                    protected void onSuccess(Object response) {
                        deliverBitmap((Bitmap) response);
                    }

                    @Override
                    public void onError(Exception e) {
                        // failures caused by missing connectivity are not cached
                        if (!(e instanceof NoConnectionError)) {
                            getErrorCache().put(key, e);
                        }

                        callback.onError(e);
                    }
                }, ImageOptions.Mode.DEFAULT);
            } catch (Exception e) {
                callback.onError(e);
            }
        }
    }

    public interface ImageCallback {
        public void onLoaded(Bitmap bitmap);

        void onError(Exception ex);
    }
}
