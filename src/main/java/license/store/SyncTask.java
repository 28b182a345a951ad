package license.store;

import android.os.Handler;
import android.os.Looper;

import app.util.Task;
import license.server.LicenseServer;

/**
 * One check of a key with the licence server, off the main thread. It sends the key, the stored
 * and the current device id and the dictionary's codes; resync marks the repeated check of a key
 * that is already stored. The answer reaches the listener on the main thread.
 */
public class SyncTask {
    private final SyncListener listener;
    private final String key;
    private final String storedId;
    private final String currentId;
    private final int primaryCode;
    private final int secondaryCode;
    private final boolean resync;

    public SyncTask(SyncListener listener, String key, String storedId, String currentId,
                    int primaryCode, int secondaryCode, boolean resync) {
        this.listener = listener;
        this.key = key;
        this.storedId = storedId;
        this.currentId = currentId;
        this.primaryCode = primaryCode;
        this.secondaryCode = secondaryCode;
        this.resync = resync;
    }

    public void start() {
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        new Task() {
            @Override
            protected void doWork() {
                try {
                    final int result = LicenseServer.check(key, storedId, currentId, primaryCode, secondaryCode, resync);
                    mainHandler.post(() -> listener.onSyncResult(result));
                } catch (final Exception e) {
                    mainHandler.post(() -> listener.onError(e));
                }
            }
        }.start();
    }
}
