/*
 * Abstract cache base holding a closable store, status flags and an ErrorCallback; release()
 * closes the store, hands any close failure to the subclass's onError, clears the busy flag and
 * pending keys, and finally reports completion through the callback.
 */
package app.cache;

import android.content.Context;
import android.preference.PreferenceManager;

import app.resource.Releasable;
import app.resource.ReleasableResource;
import app.resource.Task2;

import java.io.IOException;

public abstract class BaseCache {
    boolean loaded = false;
    boolean busy = false;
    ErrorCallback callback;
    boolean ready = false;
    ReleasableResource store;
    String[] pendingKeys = null;
    private Task2 session = null;

    public BaseCache(ErrorCallback ecb) {
        callback = ecb;
    }

    public void release() {
        session = null;
        Releasable store = this.store;
        if (store != null) {
            try {
                store.close();
            } catch (Exception e) {
                onError(e);
            }
            this.store = null;
        }
        this.busy = false;
        this.pendingKeys = null;
        // Reached whether or not a store existed or closing threw, so the callback hears about
        // every release.
        callback.onDone();
    }

    public boolean isAvailable() {
        return false;
    }

    public void prepare(Context context, PairInfo versions, Runnable r) {
        throw null;
    }

    public void loadSync(Context context, LanguagePair versions, int priority) {
        PreferenceManager.getDefaultSharedPreferences(context).edit();
        throw null;
    }

    protected abstract void onError(Throwable th);
}
