package license.store;

/**
 * Told whether the licence server accepted the key.
 */
public interface SyncCallback {
    void onResult(boolean valid);
}
