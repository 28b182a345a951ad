/*
 * Process-wide singleton that owns one DiskCache and routes its errors to an inner handler that
 * prints stack traces. getInstance creates the instance and picks the cache folder on first use.
 * restore reads the saved pair id from the default shared preferences and loads it; if the cache
 * reports itself unavailable, it releases the cache and prepares it again, calling the Callback
 * when preparation finishes.
 */
package app.cache;

import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;

import app.util.StorageLocations;

public class CacheManager {
    private class CleanupTask implements Runnable {
        private CleanupTask() {}

        @Override
        public void run() {
            CacheManager cacheManager = CacheManager.this;
            cacheManager.getClass();
            cacheManager = CacheManager.this;
            cacheManager.getClass();
            cacheManager = CacheManager.this;
            cacheManager.getClass();
        }
    }

    /**
     * One object serves as both the ErrorCallback and the ErrorListener that the DiskCache is
     * built with.
     */
    private class ErrorHandler implements ErrorCallback, DiskCache.ErrorListener {
        private ErrorHandler() {}

        @Override
        public void onError(Throwable t) {
            CacheManager.this.getClass();
            t.printStackTrace();
        }

        @Override
        public void onDone() {
            CacheManager.this.getClass();
        }
    }

    public interface Callback {
        void onComplete();
    }

    private static CacheManager instance = null;
    Runnable cleanupTask = new CleanupTask();
    DiskCache cache;
    ErrorHandler errorHandler;
    Handler handler = new Handler();

    private CacheManager() {
        this.errorHandler = new ErrorHandler();
        cache = new DiskCache(errorHandler, errorHandler);
    }

    /**
     * initCache calls this only after checking that the SD card path is non-null.
     */
    public static String getCachePath(Context context) {
        return StorageLocations.getSdCardPath() + "/Example Soft/" + context.getPackageName();
    }

    public static CacheManager getInstance(Context context) {
        if (instance == null) {
            synchronized (CacheManager.class) {
                if (instance == null) {
                    instance = new CacheManager();
                }
            }
            // Runs after instance is assigned, so the getInstance call inside initCache returns at
            // once instead of recursing.
            initCache(context);
        }
        return instance;
    }

    // Uses the storage path when there is one, else lets the cache pick its folder.
    private static void initCache(Context context) {
        DiskCache cache = getInstance(context).cache;
        if (StorageLocations.getSdCardPath() != null) {
            cache.setPath(getCachePath(context));
            return;
        }
        // Flag 0 when external storage is mounted and 1 otherwise, so an unmounted card puts the
        // cache in the app's internal cache directory.
        cache.selectPath(context, !Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED) ? 1 : 0);
    }

    public void clearCache() {
        cache.release();
    }

    public PairInfo loadPair(LanguagePair versions) {
        throw null;
    }

    public boolean isReady() {
        return cache.isAvailable();
    }

    public void prepareAsync(Context context, PairInfo versions, Runnable r) {
        cache.prepare(context, versions, r);
    }

    public void load(Context context, LanguagePair versions) {
        // -1 is the priority used when the caller gives none.
        loadWithPriority(context, versions, -1);
    }

    public void loadWithPriority(Context context, LanguagePair versions, int priority) {
        BaseCache cache = this.cache;
        if (cache != null) {
            cache.loadSync(context, versions, priority);
        }
    }

    public void restore(Context context, final Callback callback) {
        // Reads the pair id saved under this key, null when nothing has been saved.
        LanguagePair pair = LanguagePair.fromId(PreferenceManager.getDefaultSharedPreferences(context).getString("DictionaryManager.selected-pair", null));
        load(context, pair);
            if (isReady()) {
                if (callback != null) {
                    callback.onComplete();
                }
                return;
            }
            PairInfo info = loadPair(pair);
            // Releasing first closes the old store and clears pending keys, so preparation starts
            // from an empty cache.
            clearCache();
            prepareAsync(context, info, new Runnable() {
                @Override
                public void run() {
                    if (callback != null) {
                        callback.onComplete();
                    }
                }
            });
    }
}
