package app.cache;

/**
 * Told when a cache has been released (its errors go to DiskCache.ErrorListener).
 */
public interface ErrorCallback {
    void onDone();
}
