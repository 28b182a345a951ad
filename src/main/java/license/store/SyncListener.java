package license.store;

/**
 * Receives the licence server's answer to a SyncTask: a result code, 0 for a valid key, or the
 * failure that kept the server from answering.
 */
public interface SyncListener {
    void onSyncResult(int result);

    void onError(Throwable error);
}
