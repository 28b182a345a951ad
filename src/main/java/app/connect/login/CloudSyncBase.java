/*
 * Keeps a per-account key/value preference store in step with a server list, where each entry
 * carries a value and an update time and the newer side wins. startRemoteSync fetches the server
 * entries through the subclass's createFetchCall. onServerValues then merges them: newer server
 * entries are written locally, and newer local entries are pushed through createPushCall. When a
 * push succeeds, applyActions stamps the pushed entries with the server's returned time unless
 * they changed locally in the meantime. Edits made through edit() go through a SyncEditor that
 * pushes them on commit when the session has sync enabled.
 */
package app.connect.login;

import android.content.Intent;
import android.text.TextUtils;
import android.widget.Toast;

import com.fenlerel.connect.client.R;
import com.fenlerel.connect.client.utils.ConnectLog;
import com.fenlerel.connect.common.api.Storage;
import com.fenlerel.connect.common.beans.AccountData;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import app.auth2.AccountManager2;
import app.auth2.ProfileManager;
import app.util.LocalBroadcasts;
import app.context.BaseApplication;
import app.context.ObjectSink;
import app.login.Prefs;
import app.login.Prefs.PrefsEditor;
import app.prefs.PrefsStore;
import app.result.ApiCall;
import app.result.ApiResult;
import app.result.ResultListener;

/**
 * Subclasses supply only the fetch and push calls; the merging, timestamps and pushing of edits
 * all live here, on top of the preference store inherited from Prefs.SharedPrefs.
 */
public abstract class CloudSyncBase extends Prefs.SharedPrefs{
    /**
     * Session used to check whether sync is enabled, to report changed keys and finished syncs,
     * and to supply the account id for the last-sync record.
     */
    private AccountManager2 session;
    /**
     * Profile whose API performs fetch and push; when it is null, both startRemoteSync and
     * sendActions return without doing anything.
     */
    private ProfileManager user;
    /**
     * Static, so one flag is shared by every instance of every subclass; it is set true when a
     * fetch starts and false when its result arrives.
     */
    private static boolean syncing;

    /**
     * Builds one AccountData per stored key, with its value and update time, to serve as the local
     * side of a merge.
     */
    private List<AccountData> listStoredItems(){
        List<AccountData> list = new ArrayList<>();
        for(String key: getKeys()){
            Prefs.Entry e = get(key);
            list.add(new AccountData(key, e.getValue(), e.getUpdated()));
        }

        return list;
    }

    private void sendActions(final List<Storage.Action> actions){
        if(getUser() == null)
            return;

        ConnectLog.log("will send actions to server", actions);

        // On success the server returns one timestamp for the whole batch, and applyActions stamps
        // every sent key with it; on failure or a null timestamp the stored entries keep their own
        // times.
        createPushCall(actions).enqueue(new ResultListener<Long>() {
            @Override
            public void onResult(ApiResult<Long> result) {
                ConnectLog.log("batch update result: ", result.isSuccess());
                if(result.isSuccess() && result.getValue() != null){
                    ConnectLog.log("updateTimestamps", result.getValue());
                    applyActions(actions, result.getValue());
                }
            }

            @Override
            public boolean isCanceled() {
                return true;
            }
        });
    }

    /**
     * Merges the given values with the stored ones, sends the newer stored values to the server
     * and returns the keys whose stored values were replaced.
     */
    private Set<String> mergeItems(List<AccountData> serverItems) {
        List<AccountData> storedItems = listStoredItems();
        // In this method, serverMap holds the given values and storedMap holds the stored ones.
        Map<String, AccountData> serverMap = AccountData.convertToMap(serverItems);
        Map<String, AccountData> storedMap = AccountData.convertToMap(storedItems);
        ConnectLog.log("items found on server:", serverMap.keySet());
        ConnectLog.log("items found on client:", storedMap.keySet());

        Set<String> keys = new HashSet<>();
        keys.addAll(serverMap.keySet());
        keys.addAll(storedMap.keySet());

        // Built with sendOnCommit false so that server values written locally are not pushed
        // straight back; its put calls still pass through putValue's checks.
        SyncEditor editor = new SyncEditor(false);

        List<Storage.Action> actions = new ArrayList<>();
        Set<String>changed = new HashSet<>();
        // Example: stored time 100 and server time 200 give putOnServer false and putOnLocal true,
        // so the server value is written with time 200. Stored 300 against server 200 reverses
        // this. Equal times set neither flag, and the key is left alone.
        for(String key : keys) {
            AccountData serverData = serverMap.get(key);
            AccountData storedData = storedMap.get(key);
            String serverValue = serverData == null ? null : serverData.getValue();
            String storedValue = storedData == null ? null : storedData.getValue();
            if(storedData == null && serverData == null)
                continue;

            // This is true when the given entry is missing or strictly older than the stored one.
            // In that case storedData is non-null, so the later storedData access cannot throw.
            boolean putOnServer = !(serverData != null && (storedData == null || serverData.getUpdated().getTime() >= storedData.getUpdated().getTime()));
            boolean putOnLocal = !(storedData != null && (serverData == null || storedData.getUpdated().getTime() >= serverData.getUpdated().getTime()));

            ConnectLog.log("sync", key, "updateOnServer", putOnServer, "updateOnClient", putOnLocal);
            if(putOnLocal && !TextUtils.equals(serverValue, storedValue)){
                ObjectSink.ignore("-CD","sync-drop-usr", key, storedValue);
                ObjectSink.ignore("-CD","sync-keep-srv ", key, serverValue);
            }

            if(putOnServer){
                ObjectSink.ignore("-CD","sync-srv-drop", key, serverValue);
                ObjectSink.ignore("-CD","sync-keep-usr", key, storedValue);
            }

            if(putOnServer)
                actions.add(new Storage.Action(storedData.getKey(), storedData.getValue(), Storage.ActionType.set));

            // Written even when the values match, so the stored time moves up to the server's;
            // only a real value difference is reported to listeners as changed.
            if(putOnLocal) {
                editor.put(serverData.getKey(), serverData.getValue(), serverData.getUpdated().getTime());
                if(!TextUtils.equals(serverValue, storedValue))
                    changed.add(key);
                else
                    ObjectSink.ignore("-CD", "sync-ts", key, serverValue);
            }
        }

        // The push is asynchronous, so the local writes below commit before the push result
        // arrives and applyActions runs.
        if(!actions.isEmpty())
            sendActions(actions);

        editor.commit();

        ConnectLog.log("changed values are", changed);

        return changed;
    }

    /**
     * Listeners are told only when at least one stored value actually differed, not when only
     * timestamps moved.
     */
    private void mergeAndNotify(List<AccountData> values) {
        Set<String> changed = mergeItems(values);
        ConnectLog.log("values changed after sync", changed);
        if(!changed.isEmpty())
            session.notifyDataChanged(changed);
    }

    /**
     * Runs after a successful push with the server's batch timestamp, using an editor that does
     * not push again.
     */
    private void applyActions(List<Storage.Action> actions, long timestamp) {
        SyncEditor editor = new SyncEditor(false);
        for(Storage.Action action : actions){
            editor.putIfNewer(action.getKey(),action.getData(), timestamp);
        }
        editor.commit();
    }

    /**
     * Editor that records each set or remove as a Storage.Action, so the batch can be pushed when
     * commit runs.
     */
    private class SyncEditor extends SharedEditor {
        /**
         * True once any action was recorded; commit pushes nothing while it is false.
         */
        private boolean changed;
        private List<Storage.Action> pending = new ArrayList<>();
        /**
         * False for the editors used by merge and applyActions, true only for editors returned by
         * edit().
         */
        private boolean sendOnCommit;

        public SyncEditor(boolean sendOnCommit) {
            this.sendOnCommit = sendOnCommit;
        }

        @Override
        public PrefsEditor put(String key, String value, long timestamp) {
            return putValue(key,value,timestamp,true);
        }

        /**
         * A remove always records an action and marks the editor changed, even when the key was
         * not stored.
         */
        @Override
        public PrefsEditor remove(String key) {
            pending.add(new Storage.Action(key,null, Storage.ActionType.remove));
            changed = true;
            return super.remove(key);
        }

        /**
         * Example: stored "a" with value "a" at the same time returns without writing. The same
         * value at another time rewrites only the time and queues nothing. A different value is
         * written and, when sendChange is true, queues a set action. Both values null is a no-op.
         */
        public PrefsEditor putValue(String key, String value, long time, boolean sendChange){
            Prefs.SharedPrefs.StoredValue oldValue = CloudSyncBase.this.get(key);
            String prevValue = oldValue == null? null : oldValue.getValue();
            if(prevValue != null || value != null) {
                if (prevValue == null || !prevValue.equals(value)) {
                    if(sendChange) {
                        pending.add(new Storage.Action(key, value, Storage.ActionType.set));
                        changed = true;
                    }
                    return super.put(key, value, time);
                }
                if (oldValue.getUpdated().getTime() != time)
                    return super.put(key, value, time);
            }

            return this;
        }

        /**
         * The local write always commits first; a push then needs a recorded change, an editor
         * from edit(), and sync enabled on the session.
         */
        @Override
        public void commit() {
            super.commit();
            if (changed && sendOnCommit && session.isSyncEnabled())
                sendActions(pending);

        }

        /**
         * Takes the given timestamp when the stored value equals newValue;
         * otherwise keeps the stored value with a newer timestamp.
         */
        public PrefsEditor putIfNewer(String key, String newValue, long timestamp) {
            // Keys removed locally since the push are left absent rather than recreated.
            Prefs.SharedPrefs.StoredValue oldValue = CloudSyncBase.this.get(key);
            if(oldValue == null)
                return this;

            String prevValue = oldValue.getValue();
            if(prevValue == null && newValue == null){
                return put(key, newValue, timestamp);
            } else
            if(prevValue != null && prevValue.equals(newValue)){
                return put(key, newValue, timestamp);
            }

            ObjectSink.ignore("-CD","TS-DENY-SRV", key, newValue);
            ObjectSink.ignore("-CD","TS-KEEP-USR", key, prevValue);

            // Example: stored time 500 and server time 700 store the local value with time 701,
            // one past the server's, so the next merge sees it as strictly newer and pushes it
            // again. sendChange is false, so nothing is queued here.
            long preTs = oldValue.getUpdated().getTime();
            return putValue(key, prevValue, Math.max(preTs, timestamp + 1), false);
        }
    }

    /**
     * Final so that every caller edit goes through a pushing SyncEditor.
     */
    @Override
    public final PrefsEditor edit(){
        return new SyncEditor(true);
    }

    /**
     * Uses the account id as the preference name, giving each account its own store.
     */
    public CloudSyncBase(AccountManager2 manager) {
        this(manager, manager.getCurrentUser(), manager.getAccountId());
    }

    /**
     * Chooses which server list is read; the call's result is handed to onServerValues.
     */
    protected abstract ApiCall<List<AccountData>> createFetchCall();
    /**
     * The call's success value must be the server timestamp for the batch, which applyActions
     * uses.
     */
    protected abstract ApiCall<Long> createPushCall(List<Storage.Action> actions);

    public CloudSyncBase(AccountManager2 manager, ProfileManager user, String prefName) {
        super(prefName);
        session = manager;
        this.user = user;

    }

    public ProfileManager getUser() {
        return user;
    }

    public void setSyncing(boolean syncing) {
        CloudSyncBase.syncing = syncing;
    }

    /**
     * A null list skips the merge but still reports the sync as complete with synctype when local
     * is true.
     */
    public final void onServerValues(List<AccountData> values, boolean local, String synctype) {
        if(values == null)
            ConnectLog.log("server values are null");
        else {
            ConnectLog.log("server values are ", values.size());
            mergeAndNotify(values);
        }

        if(local)
            session.notifySyncComplete(synctype);

    }


    /**
     * reportErrors controls only the failure toasts; local and synctype are passed on to
     * onServerValues.
     */
    public final void startRemoteSync(final boolean reportErrors, final boolean local, String synctype){
        ConnectLog.log("connect data sync ...");
        if(getUser() == null){
            ConnectLog.log("no user found - will not sync data");
            return;
        }

        ConnectLog.log("start remote sync call");

        setSyncing(true);
        createFetchCall().enqueue(new ResultListener<List<AccountData>>() {
            @Override
            public void onResult(ApiResult<List<AccountData>> result) {
                // Cleared first, so the flag drops on both success and failure.
                setSyncing(false);

                ConnectLog.log("remote call finished", result.isSuccess());

                if(!result.isSuccess()){
                    ConnectLog.log("data fetch failed.");
                    // Broadcast on failure too, so receivers learn that the sync ended either way.
                    LocalBroadcasts.manager.sendBroadcast(new Intent(SyncActions.action()));
                    if(reportErrors)
                        Toast.makeText(BaseApplication.getInstance(), BaseApplication.getInstance().getString(R.string.sync_failed), Toast.LENGTH_SHORT).show();
                    return;
                }

                List<AccountData> values = result.getValue();
                onServerValues(values, local, synctype);

                // The last-sync time is saved per account only when the server returned a list; a
                // null list counts as a failure for the toast.
                if(values != null)
                    PrefsStore.putLong(PrefsStore.getPrefsNamed("lastSyncPreference"), "lastPreferenceKey" + session.getAccountId(), System.currentTimeMillis());
                else if(reportErrors)
                    Toast.makeText(BaseApplication.getInstance(), BaseApplication.getInstance().getString(R.string.sync_failed), Toast.LENGTH_SHORT).show();
                LocalBroadcasts.manager.sendBroadcast(new Intent(SyncActions.action()));
            }

            @Override
            public boolean isCanceled() {
                return true;
            }
        });
    }

    /**
     * Syncs the general account list through fetchAll and pushAll.
     */
    public static class DefaultSync extends CloudSyncBase {
        public DefaultSync(AccountManager2 manager, ProfileManager user, String prefName) {
            super(manager, user, prefName);
        }

        @Override
        protected ApiCall<List<AccountData>> createFetchCall(){
            return getUser().listApi().fetchAll(null);
        }

        @Override
        protected ApiCall<Long> createPushCall(List<Storage.Action> actions) {
            return getUser().listApi().pushAll(actions);
        }
    }

    /**
     * Same merging as DefaultSync, but against the config list.
     */
    public static class ConfigSync extends CloudSyncBase {
        /**
         * Binds to the session's current user and uses the account id as the preference name.
         */
        public ConfigSync(AccountManager2 account) {
            super(account);
        }

        @Override
        protected ApiCall<List<AccountData>> createFetchCall(){
            return getUser().listApi().fetchConfig(null);
        }

        @Override
        protected ApiCall<Long> createPushCall(List<Storage.Action> actions) {
            return getUser().listApi().pushConfig(actions);
        }

        public ConfigSync(AccountManager2 manager, ProfileManager user, String prefName) {
            super(manager, user, prefName);
        }
    }
}
