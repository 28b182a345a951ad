package app.connect.login;

/**
 * The local broadcast sent each time a sync of the account preferences has finished, whether or
 * not it brought values.
 */
public abstract class SyncActions {
    public static String action() {
        return "com.fenlerel.login.DATA_SYNC_FINISHED";
    }
}
