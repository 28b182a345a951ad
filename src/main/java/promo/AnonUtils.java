/*
 * Sends three once-a-day usage reports and obtains the Firebase push token. reportAllAsync runs
 * the DAU test event, the ping and the active report in turn on a background task. Each report
 * checks connectivity, the login component and a per-report settings switch, then hands its event
 * to sendEvents, which forwards it through the login component's execution callback. A TimeUtils
 * key per report is pushed one day ahead only when the send reports no error. getPushToken returns
 * the cached token while the sender ID is unchanged; otherwise fetchFcmToken waits for Firebase
 * and caches the new token with its sender ID.
 */
package promo;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.format.DateUtils;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.MSConnectFirebaseApp;
import com.fenlerel.connect.common.api.Events;
import com.fenlerel.connect.common.io.ApiErrorCode;
import com.fenlerel.connect.common.util.ApiExecutionListener;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.context.BaseApplication;
import app.auth2.FeatureFlags;
import app.logs.LogFlag;
import app.logs.LogSink;
import app.login.LoginService;
import app.util.DeviceUtils;
import app.prefs.PrefsStore;
import app.auth2.TokenRegistry;
import app.util.CompletionLatch;
import app.util.TimeUtils;

public abstract class AnonUtils {

    private static final SharedPreferences defaultPrefs = PreferenceManager
            .getDefaultSharedPreferences(BaseApplication.getInstance());

    private static boolean enabled = false;

    public static volatile boolean activeFlag = true;

    /**
     * These package-level wrappers each run one report on the calling thread; reportAllAsync is
     * what moves all three onto a background task.
     */
    static void reportActive() {
        sendActiveEvent();
    }
    static void reportDau() {
        sendDauEvent();
    }

    static void reportPing() {
        sendPingEvent();
    }

    /**
     * Reuses the token cached in FirebasePreferences only when the configured sender ID is
     * non-null and equals the one stored with it; otherwise it fetches, which can block the caller
     * until Firebase answers. Example: stored sender A and configured sender B, so the cache is
     * skipped and fetchFcmToken deletes the old token before requesting a new one.
     */
    public static String getPushToken() {
        String pushToken = null;
        String senderId = FeatureFlags.getSenderId();
        SharedPreferences prefs = PrefsStore.getPrefs("FirebasePreferences");
        String previousSenderId = prefs.getString("FirebaseMessagesSenderId", null);
        if (senderId != null && senderId.equals(previousSenderId))
            pushToken = prefs.getString("FirebaseMessagesToken", null);
        else
            pushToken = fetchFcmToken();
        return pushToken;
    }

    public static boolean isPlayServicesAvailable() {
        GoogleApiAvailability googleApiAvailability = GoogleApiAvailability.getInstance();
        int status = googleApiAvailability.isGooglePlayServicesAvailable(BaseApplication.getInstance());
        return status == ConnectionResult.SUCCESS;
    }

    public static boolean hasGooglePlayServices() {
        return isPlayServicesAvailable();
    }

    public static void reportUsage() {
        reportAllAsync();
    }

    /**
     * Synchronized so concurrent callers run the delete-and-fetch sequence one at a time. Returns
     * null when Play services or the Firebase messaging instance is unavailable, when getToken
     * throws, or when the token task fails.
     */
    public static synchronized String fetchFcmToken() {
        if (!isPlayServicesAvailable())
            return null;
        final CompletionLatch latch = new CompletionLatch();
        FirebaseMessaging firebaseMessaging = MSConnectFirebaseApp.getFirebaseMessaging();
        if (firebaseMessaging == null)
            return null;
        String senderId = FeatureFlags.getSenderId();
        final SharedPreferences prefs = PrefsStore.getPrefs("FirebasePreferences");
        String previousSenderId = prefs.getString("FirebaseMessagesSenderId", null);
        // The old token is deleted only when a sender ID was stored before and differs from the
        // current one; a first run with nothing stored skips this. Tasks.await blocks until the
        // deletion finishes and, per the Tasks API, cannot run on the main thread; any failure is
        // logged and the fetch still goes ahead.
        if (previousSenderId != null && !previousSenderId.equals(senderId)) {
            try {
                Tasks.await(firebaseMessaging.deleteToken());
            } catch (Exception e) {
                LogSink.logger.logWithThrowable(Log.ERROR,"AnonUtils", "Delete instanceId failed", e);
                e.printStackTrace();
            }
        }
        Task<String> tokenTask = null;
        // The completion listener caches the token and its sender ID together, or clears both when
        // the result is null, so getPushToken's sender check never matches a missing token.
        // TokenRegistry is told after the edit is applied, and finish is called whether or not the
        // task succeeded.
        try {
            tokenTask = firebaseMessaging.getToken()
                    .addOnCompleteListener(new OnCompleteListener<String>() {
                        @Override
                        public void onComplete(Task<String> task) {
                            if (task.isSuccessful()) {
                                String token = null;
                                if (task.getResult() != null) {
                                    token = task.getResult();
                                }
                                SharedPreferences.Editor edit = prefs.edit();
                                edit.putString("FirebaseMessagesToken", token);
                                if (token != null)
                                    edit.putString("FirebaseMessagesSenderId", senderId);
                                else
                                    edit.putString("FirebaseMessagesSenderId", null);
                                edit.apply();
                                TokenRegistry.onTokenUpdated();
                            } else {
                                LogSink.logger.log(Log.ERROR,"AnonUtils", "Unable to get Installation ID");
                            }
                            latch.finish();
                        }
                    });
        } catch (Exception e) {
            LogSink.logger.logWithThrowable(Log.ERROR,"AnonUtils", "Getting token failed", e);
            e.printStackTrace();
        }
        // begin is paired with the listener's finish and is skipped when getToken threw, because
        // then no listener was registered to call finish; the task result is read only after this
        // point.
        if (tokenTask != null)
            latch.begin();
        String token = null;
        // Task.getResult throws a RuntimeException when the task failed; the two
        // service-unavailable messages are logged as exceptions, anything else as a plain error,
        // and null is returned in both cases.
        try {
            if (tokenTask != null && tokenTask.getResult() != null ) {
                token = tokenTask.getResult();
            }
        } catch (RuntimeException e) {
            if (e.getMessage() != null && (e.getMessage().contains("MISSING_INSTANCEID_SERVICE")
                    || e.getMessage().contains("SERVICE_NOT_AVAILABLE"))) {
                LogSink.logger.logException("AnonUtils", e);
            } else {
                LogSink.logger.log(Log.ERROR,"AnonUtils", "Could not get FCM token! " + e);
            }
        }
        return token;
    }

    /**
     * Sends the active report with account ID, license level and any extra attributes the settings
     * add. Unlike the other reports, it also goes out within the day when the attribute string
     * differs from the last one sent successfully. Example: if the license level changes, the new
     * toString no longer equals the stored string, so the event is sent at once.
     */
    private static void sendActiveEvent() {
        if (!DeviceUtils.isOnline())
            return;

        if (!BaseApplication.getComponent().isActive())
            return;

        if (!BaseApplication.getInstance().getSettings().isActiveAllowed())
            return;

        Map<String, String> attributes = new HashMap<>();
        attributes.put("account_id", BaseApplication.getComponent().getCurrentUserId());
        attributes.put("license_level", BaseApplication.getInstance().getSettings().getLicenseLevel());
        BaseApplication.getInstance().getSettings().addActiveData(attributes);
        final String activeData = attributes.toString();
        LogSink.logger.debug("AnonUtils", "msapps active data: " + activeData);
        final SharedPreferences prefs = PrefsStore.getPrefs("DeviceProfilePreferencesactive");
        final String previousActiveCall = prefs.getString("active", null);
        if (TimeUtils.isExpired("active") || !activeData.equals(previousActiveCall)) {
            Events.EventBean events[] = {new Events.EventBean("active", attributes, new Date(System.currentTimeMillis()))};
            LogSink.logger.log(Log.DEBUG,"AnonUtils", "apps active");
            sendEvents(new ApiExecutionListener() {
                @Override
                public void onExecuted(ApiErrorCode error) {
                    if (error != null) {
                        LogSink.logger.log(Log.WARN, "AnonUtils", "could not do msapps active: " + error);
                    } else {
                        LogSink.logger.debug("AnonUtils", "msapps active ok " + activeData);
                        // The delay and the data are stored only on success,
                        // so a failed send retries on the next report.
                        TimeUtils.storeDelay("active", DateUtils.DAY_IN_MILLIS);
                        PrefsStore.putStringToPrefs(prefs, "active", activeData);
                    }
                }
            }, events);
        }
    }

    /**
     * Sends the DAU test event, carrying only the app version, at most once per day. Its expiry
     * key has an MSAPPS_ prefix that the event name lacks, and the same prefixed key is used in
     * both isExpired and storeDelay.
     */
    private static void sendDauEvent() {
        if (!DeviceUtils.isOnline())
            return;

        if (!BaseApplication.getComponent().isActive())
            return;

        if (!BaseApplication.getInstance().getSettings().isDauAllowed())
            return;

        if (!TimeUtils.isExpired("MSAPPS_DAU - Test Event"))
            return;

        Map<String, String> attributes = new HashMap<>();
        attributes.put("App version", BaseApplication.getInstance().getVersionName());
        Events.EventBean events[] = {new Events.EventBean("DAU - Test Event", attributes, new Date(System.currentTimeMillis()))};

        sendEvents(new ApiExecutionListener() {
            @Override
            public void onExecuted(ApiErrorCode error) {
                if (error != null) {
                    if (LogFlag.ANON_UTILS_LOGS.enabled)
                        LogSink.logger.log(Log.WARN,"AnonUtils", "could not send msapps test event: " + error);
                } else {
                    TimeUtils.storeDelay("MSAPPS_DAU - Test Event", DateUtils.DAY_IN_MILLIS);
                }
            }
        }, events);
    }

    /**
     * Copies the events into a list and passes them, with the listener, to the login component's
     * execution callback. When the component or its callback is null, the method returns without
     * calling the listener, so no delay is stored and the report is tried again on the next run.
     */
    private static void sendEvents(ApiExecutionListener listener, Events.EventBean... events) {
        LoginService lc = BaseApplication.getComponent();
        if (lc == null)
            return;
        LoginService.ExecutionCallback cb = lc.getExecutionCallback();
        if (cb == null)
            return;
        List<Events.EventBean> eventsList = new ArrayList<>();
        for (Events.EventBean event : events)
            eventsList.add(event);
        cb.execute(eventsList, listener);
    }

    /**
     * Sends a ping with the app version once per day, gated like the DAU event but under the key
     * Ping; a failed send leaves the key expired, so the next report retries.
     */
    private static void sendPingEvent() {
        if (!DeviceUtils.isOnline())
            return;

        if (!BaseApplication.getComponent().isActive())
            return;

        if (!BaseApplication.getInstance().getSettings().isPingAllowed())
            return;

        if (!TimeUtils.isExpired("Ping"))
            return;

        Map<String, String> attributes = new HashMap<>();
        attributes.put("App version", BaseApplication.getInstance().getVersionName());
        Events.EventBean events[] = {new Events.EventBean("Ping", attributes, new Date(System.currentTimeMillis()))};

        LogSink.logger.log(Log.DEBUG,"AnonUtils", "apps ping");
        sendEvents(new ApiExecutionListener() {
            @Override
            public void onExecuted(ApiErrorCode error) {
                if (error != null) {
                    if (LogFlag.ANON_UTILS_LOGS.enabled)
                        LogSink.logger.log(Log.WARN,"AnonUtils", "could not do msapps ping: " + error);
                } else {
                    TimeUtils.storeDelay("Ping", DateUtils.DAY_IN_MILLIS);
                }
            }
        }, events);
    }

    /**
     * Does nothing unless the settings say the user is logged in; otherwise it starts one
     * background task that runs the DAU, ping and active reports in that order. Each report
     * decides on its own whether to send, so a skipped one does not stop the rest.
     */
    public static void reportAllAsync() {
        if (BaseApplication.getInstance().getSettings().isLoggedIn())
            new app.util.Task() {

                @Override
                protected void doWork() {
                    reportDau();
                    reportPing();
                    reportActive();
                }
            }.start();
    }
}
