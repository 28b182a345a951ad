package com.fenlerel.connect.client.utils;

import android.graphics.Bitmap;
import android.util.LruCache;
import android.widget.ImageView;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageRequest;
import com.android.volley.toolbox.Volley;

import app.context.BaseApplication;

/**
 * Loads bitmaps from URLs with Volley and keeps the last ones in memory. Results and errors
 * (Volley's, e.g. NoConnectionError when offline) reach the listener on the main thread.
 */
public class ImageLoader {
    private static ImageLoader instance;

    private final RequestQueue queue = Volley.newRequestQueue(BaseApplication.getInstance());
    private final LruCache<String, Bitmap> bitmaps = new LruCache<>(20);

    public static synchronized ImageLoader getInstance() {
        if (instance == null) {
            instance = new ImageLoader();
        }
        return instance;
    }

    public void load(String url, ResponseListener listener, ImageOptions.Mode mode) {
        Bitmap bitmap = bitmaps.get(url);
        if (bitmap != null) {
            listener.onSuccess(bitmap);
            return;
        }
        queue.add(new ImageRequest(url, response -> {
            bitmaps.put(url, response);
            listener.onSuccess(response);
        }, 0, 0, ImageView.ScaleType.CENTER_INSIDE, Bitmap.Config.ARGB_8888, listener::onError));
    }

    /**
     * The next load of the URL downloads it again.
     */
    public void invalidate(String url) {
        bitmaps.remove(url);
        queue.getCache().remove(url);
    }

    public abstract static class ResponseListener {
        protected abstract void onSuccess(Object response);

        public abstract void onError(Exception e);
    }
}
