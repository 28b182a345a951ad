package app.login;

import android.content.Intent;
import android.util.Log;

import java.util.ArrayList;

import app.util.LocalBroadcasts;
import app.connect.login.ConnectLoginFactory;
import app.context.BaseApplication;
import app.logs.LogSink;

public abstract class LoginManager2 {

    public static LoginService create(boolean enabled, LoginConfig options, LoginHost host) {
        if (enabled) {
            try {
                // The factory is created reflectively. Any Throwable, including a failed
                // creation, falls back to the default component, as does a null service.
                LoginFactory factory = ConnectLoginFactory.class.newInstance();
                LoginService service = factory.create(options, host);
                if (service == null) {
                    service = BaseApplication.getInstance().createDefaultComponent();
                }
                return service;
            } catch (Throwable t) {
                LogSink.instance.log(Log.ERROR, LoginManager2.class.getName(), "error initializing ILogin interface");
            }
        }
        // Also reached when login is disabled.
        return BaseApplication.getInstance().createDefaultComponent();
    }

    /**
     * Broadcasts the keys of the account data that changed.
     *
     * @param changedKeys The list with the changed keys
     * @return true if the message is broadcasted
     */
    public static boolean sendAccountDataChanged(ArrayList<String> changedKeys) {
        Intent intent = new Intent("com.fenlerel.login.ACCOUNT_DATA_CHANGED")
                .putStringArrayListExtra(
                        "com.fenlerel.login.CHANGED_KEYS", changedKeys);

        // Returns the manager's result for a broadcast within this process only.
        return LocalBroadcasts.manager.sendBroadcast(intent);
    }

    /**
     * Broadcasts that a login sync completed.
     *
     * @param key the key identifying the sync result
     * @return true if the message is broadcasted
     */
    public static boolean sendSyncComplete(String key) {
        Intent intent = new Intent("com.fenlerel.login.LOGIN_SYNC_COMPLETE")
                .putExtra("com.fenlerel.login.LOGIN_KEY", key);

        // Same local delivery and return value as sendAccountDataChanged.
        return LocalBroadcasts.manager.sendBroadcast(intent);
    }
}
