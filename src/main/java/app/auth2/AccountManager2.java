/*
 * Manages the signed-in account for the login screens. It keeps the current ProfileManager built
 * from a stored API token, sends sign-in, sign-up, verification, password and payment calls to the
 * server, and tells registered listeners about login, logout, profile and sync events. Both login
 * and logout go through storeUser, whose TokenCache callback rebuilds the user with refreshUser,
 * reschedules the token refresh on the main handler and then runs a follow-up that dispatches
 * events, starts the primary sync or calls the caller's ApiCallback. The host BaseLoginActivity is
 * held weakly and must be set by onCreate, onAttachHost or setHost before dialogs can show. start
 * must run before reloadUser, because it creates objects that reloadUser uses.
 */
package app.auth2;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.ConditionVariable;
import android.os.Handler;
import android.util.Log;
import android.util.Pair;

import androidx.core.util.Consumer;

import com.facebook.FacebookSdk;
import com.fenlerel.connect.client.connect.ApiTokenAndExpiration;
import com.fenlerel.connect.client.utils.ConnectLog;
import com.fenlerel.connect.client.utils.NetworkActionRunner;
import com.fenlerel.connect.client.utils.PreferenceUtils;
import com.fenlerel.connect.client.utils.ProgressDialogWrapper;
import com.fenlerel.connect.common.api.Auth;
import com.fenlerel.connect.common.api.Connect;
import com.fenlerel.connect.common.api.Events;
import com.fenlerel.connect.common.api.Payments;
import com.fenlerel.connect.common.beans.ApiToken;
import com.fenlerel.connect.common.beans.ConnectType;
import com.fenlerel.connect.common.beans.UserProfile;
import com.fenlerel.connect.common.io.ApiErrorCode;
import com.fenlerel.connect.common.io.ApiException;
import com.fenlerel.connect.common.io.CommandServer;
import com.fenlerel.connect.common.util.ApiExecutionListener;

import app.result.ApiCall;
import app.result.ApiCallback;
import app.result.ApiResult;
import app.result.ResultListener;

import app.context.BaseActivity;
import app.context.BaseApplication;
import app.context.TraceUtils;

import app.connect.login.CloudSyncBase;
import app.connect.login.ConnectUtils;

import app.util.BackgroundExecutor;
import app.util.DeviceUtils;
import app.util.DisplayUtils;
import app.dialogs.DialogUtils;

import app.util.Assert;

import account.dialogs.AnimatedSheetDialog;
import account.dialogs.ConnectDialog;
import account.dialogs.SignInDialog;
import account.dialogs.SignOutPrompt;
import account.dialogs.UserSettingsDialog;
import dialogs.ToolbarDialog;

import app.login.AuthRequest;
import app.login.BaseLoginActivity;
import app.login.DialogHolder;
import app.login.LoginConfig;
import app.login.LoginHost;
import app.login.LoginService;
import app.login.NamedItem;
import app.login.Prefs;

import app.logs.LogSink;

import account.session.AccountSessionKt;
import account.session.PendingAuthCallbacks;
import account.session.SessionStore;
import account.session.TokenCache;

import app.util.Task;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kotlin.Unit;

/**
 * Implements PaymentSaver through savePayments, and getInstance returns the one held by the
 * application component.
 */
public class AccountManager2 implements LoginService.PaymentSaver, ProfileHost {
    /**
     * Held weakly so that this manager does not keep a finished activity from being collected;
     * getActivity returns null once the activity is gone or before any host is set.
     */
    private WeakReference<BaseLoginActivity> activityRef;
    /**
     * Read in onPauseHost; when it is null, no one is told about the pause.
     */
    private volatile PauseListener pauseListener;
    /**
     * Created only once, in initialize, and reloadUser calls it directly, so start has to run
     * before reloadUser.
     */
    private UserRefreshReceiver refreshReceiver;
    private ProfileCache profileCache;
    /**
     * The signed-in user, or null when signed out; only refreshUser writes it, under userLock,
     * while other methods read it without the lock.
     */
    private ProfileManager user;
    private ProfilePhotoHelper connectService;
    private EnabledState enabledState;
    private UserSettingsDialog settingsDialog;
    private String userId;
    /**
     * Non-null while the Facebook SDK init task exists; initFacebook uses it to start the task
     * once, and the task sets it back to null when network operations are disabled so that a later
     * call can retry.
     */
    private volatile Task facebookTask;
    /**
     * The list is a synchronized wrapper, yet dispatchEvent still locks it while iterating,
     * because iterating a synchronized list needs that lock.
     */
    private final List<EventListener> listeners = Collections.synchronizedList(new ArrayList<>());
    /**
     * refreshUser swaps the user and sets reloadUserExecuted while holding this lock, then calls
     * notifyAll so any thread waiting on it sees the loaded user.
     */
    private final Object userLock = new Object();
    /**
     * Serializes initialize, so the lazily made helpers and the first token read are not raced by
     * two callers.
     */
    private final Object settingsLock = new Object();
    /**
     * Becomes true after the first refreshUser, and initialize reads the stored token only while
     * it is still false.
     */
    private volatile boolean reloadUserExecuted = false;
    /**
     * Holds one LoginProvider per ConnectType value; onAttachHost fills it and keeps the entries
     * for later hosts.
     */
    private final Map<Long, LoginProvider> connectHandlers = new HashMap<>();
    /**
     * A single instance, so that scheduleRefresh and onPauseHost can cancel a pending post with
     * removeCallbacks.
     */
    private final RefreshTokenRunnable refreshRunnable = new RefreshTokenRunnable();
    /**
     * Sync states for the current user; refreshUser replaces both of them each time the user
     * changes.
     */
    private CloudSyncBase primaryState = new CloudSyncBase.ConfigSync(this);
    /**
     * Until refreshUser first runs, the name is "null(common)", since appending a null Object
     * writes the text null.
     */
    private CloudSyncBase commonState = new CloudSyncBase.DefaultSync(this, null,
            new StringBuilder().append((Object) null).append("(common)").toString());
    private boolean loaded = false;
    private final LoginConfig config;
    private final LoginHost uiCallbacks;
    /**
     * The device id taken at construction; sessions and ProfileManagers send it as the client id.
     */
    private String clientId;

    public AccountManager2(LoginConfig loginConfig, LoginHost loginHost) {
        this.config = loginConfig;
        this.uiCallbacks = loginHost;
        this.clientId = DeviceUtils.getDeviceId();
    }

    /**
     * Builds the anonymous request used before sign-in, with the current account key and no
     * handle.
     */
    private static ApiRequest sessionFor(String clientId) {
        return buildSession(clientId, ConnectUtils.getAccountKey());
    }

    /**
     * Server address, name and application id are read from FeatureFlags on each call, so a flag
     * change takes effect with the next request.
     */
    private static ApiRequest buildSession(String clientId, String accountKey) {
        String serverName = FeatureFlags.getServerName();
        String serverUrl = FeatureFlags.getServerUrl();
        String applicationId = FeatureFlags.getApplicationId();
        return new ApiRequest(NamedItem.create(serverUrl, serverName), applicationId, accountKey, clientId, null, null, false);
    }

    /**
     * Refreshes the current user's API token and reports (error, flag) to apiCallback; the flag is
     * true only when a server call was made or something threw. With no user it reports (null,
     * false) at once. With an expired token it logs out and then reports. Offline, it retries in
     * one minute. Online, a successful refresh stores the new token, while any error other than
     * clientError logs out with showLogin set.
     */
    private void refreshApiAccess(ApiCallback apiCallback) {
        try {
            ProfileManager currentUser = getCurrentUser();
            ConnectLog.log("refreshApiAccess", currentUser);
            if (currentUser == null) {
                if (apiCallback != null) {
                    apiCallback.onComplete(null, false);
                    return;
                }
            } else {
                // An expired token can't be refreshed, so the user is signed out without a login
                // dialog and kept as the next login's account name.
                if (currentUser.isTokenExpired()) {
                    logout(false, true, () -> {
                        if (apiCallback != null) {
                            apiCallback.onComplete(null, false);
                        }
                    });
                    return;
                }
                if (NetworkActionRunner.isNetworkAvailable()) {
                    currentUser.refreshToken().enqueue(new ResultListener() {
                        // Restarts the primary sync after the refreshed token is stored, but only
                        // when the sync preference is on.
                        private void refreshPrimaryIfSynced() {
                            if (isSyncEnabled()) {
                                refreshPrimary(false, null);
                            }
                        }

                        @Override
                        public void onResult(ApiResult apiResult) {
                            ConnectLog.log("refreshApiAccess", apiResult, apiResult.isSuccess());
                            storeLocale(apiResult);
                            if (!apiResult.isSuccess()) {
                                // A clientError keeps the user signed in, and any other failure
                                // clears the user with showLogin passed on to closeSettings.
                                if (!ApiErrorCode.clientError.equals(apiResult.getErrorCode())) {
                                    logout(true, true, null);
                                }
                            } else {
                                // The new token goes through storeUser, which rebuilds the user
                                // and reschedules the next refresh before the sync starts.
                                storeUser((ApiToken) apiResult.getValue(), true, () -> refreshPrimaryIfSynced());
                            }
                            // Called without waiting for storeUser's follow-up to finish.
                            if (apiCallback != null) {
                                apiCallback.onComplete(apiResult.getError(), true);
                            }
                        }

                        @Override
                        public boolean isCanceled() {
                            return false;
                        }
                    });
                    return;
                }
                // With no network it tries again after 60000 ms, one minute, and the retry is
                // posted only if a cached token is found then.
                scheduleRefresh(60000L, null);
                if (apiCallback != null) {
                    apiCallback.onComplete(null, false);
                    return;
                }
            }
        } catch (Throwable th) {
            // Any throwable is reported as clientError wrapping it, with the flag true.
            ConnectLog.log("refreshApiAccess", th);
            if (apiCallback != null) {
                apiCallback.onComplete(new ApiException(ApiErrorCode.clientError, th), true);
            }
        }
    }

    /**
     * Same as buildSession except that handle goes into the request; signInByToken uses it.
     */
    private static ApiRequest buildSessionWithKey(String clientId, String accountKey, String handle) {
        String serverName = FeatureFlags.getServerName();
        String serverUrl = FeatureFlags.getServerUrl();
        String applicationId = FeatureFlags.getApplicationId();
        return new ApiRequest(NamedItem.create(serverUrl, serverName), applicationId, accountKey, clientId, handle, null, false);
    }

    /**
     * Returns true when the intent carries a verification link, before the server answers. The
     * verify call runs anonymously and shows the error code in a dialog only when it fails.
     */
    private boolean verifyIntent(Intent intent) {
        ConnectLog.log("checkIfIntentVerify");
        VerifyLink link = VerifyLink.fromIntent(intent);
        ConnectLog.log(link);
        if (link == null) {
            return false;
        }
        ApiRequest session = createSession();
        session.call(session.getApi(Auth.class).verify(link.getAid(), link.getCode())).enqueue(new ResultListener() {
            @Override
            public void onResult(ApiResult apiResult) {
                ConnectLog.log("auth.verify onResult", apiResult, apiResult.isSuccess());
                if (!apiResult.isSuccess()) {
                    ConnectDialog.showErrorCode(getActivity(), apiResult.getErrorCode());
                }
            }

            @Override
            public boolean isCanceled() {
                return false;
            }
        });
        return true;
    }

    /**
     * Runs the save on the calling thread with executeSync and then gives its result to the
     * listener.
     */
    private static void sendPayments(ApiRequest apiRequest, List list, ResultListener resultListener) {
        resultListener.onResult(apiRequest.call(apiRequest.getApi(Payments.class).savePayments(list))
                .executeSync(resultListener.isCanceled()));
    }

    /**
     * Copies the locale hints sent by the server into preferences. lang_norm is stored whenever it
     * is present. country is stored only when it differs from the stored value, which defaults to
     * empty; only then is the host told and asked to refresh its config, so an unchanged country
     * causes no refresh.
     */
    private void storeLocale(ApiResult apiResult) {
        if (apiResult != null) {
            String langNorm = apiResult.getExtra("lang_norm");
            ConnectLog.log("got lang_norm : ", langNorm);
            if (langNorm != null) {
                PreferenceUtils.putString("com.fenlerel.connect.client.connect.d", "LANG_NORM", langNorm);
            }
            String country = apiResult.getExtra("country");
            ConnectLog.log("got country : ", country);
            if (country != null
                    && !country.equals(PreferenceUtils.getString("com.fenlerel.connect.client.connect.d", "COUNTRY", ""))) {
                PreferenceUtils.putString("com.fenlerel.connect.client.connect.d", "COUNTRY", country);
                this.uiCallbacks.onCountryChanged();
                this.uiCallbacks.refreshConfig(true);
            }
        }
    }

    /**
     * Request for the events endpoint: the server URL with /events appended, no client id, and the
     * component's events key and signature.
     */
    public static ApiRequest eventsSession() {
        String eventsName = FeatureFlags.getEventsName();
        String url = FeatureFlags.getServerUrl() + "/events";
        String applicationId = FeatureFlags.getApplicationId();
        String accountKey = ConnectUtils.getAccountKey();
        return new ApiRequest(NamedItem.create(url, eventsName), applicationId, accountKey, null,
                BaseApplication.getComponent().getEventsKey(), BaseApplication.getComponent().getEventsSignature(), false);
    }

    /**
     * The application component must implement ConnectComponent, or this cast throws
     * ClassCastException.
     */
    public static AccountManager2 getInstance() {
        return ((ConnectComponent) BaseApplication.getComponent()).getConnect();
    }

    /**
     * Made on first use, and its preference is read only then.
     */
    private EnabledState getEnabledState() {
        if (this.enabledState == null) {
            this.enabledState = new EnabledState();
        }
        return this.enabledState;
    }

    /**
     * Reads the token JSON from the session store; a missing entry or one that fails to parse
     * gives null.
     */
    private static ApiTokenAndExpiration readCachedToken() {
        String json = SessionStore.GLOBAL.getString(AccountSessionKt.tokenKey());
        if (json != null) {
            try {
                return CommandServer.MAPPER.readValue(json, ApiTokenAndExpiration.class);
            } catch (Throwable ignored) {
                return null;
            }
        }
        return null;
    }

    private String getUserId() {
        ProfileManager profileManager = this.user;
        if (profileManager != null) {
            return profileManager.getUserId();
        }
        return null;
    }

    /**
     * Stores the token as an object preference, the same entry that readTokenFromStore reads.
     */
    public static void saveToken(ApiTokenAndExpiration apiTokenAndExpiration) {
        PreferenceUtils.putObject("com.fenlerel.connect.client.connect.d",
                "com.fenlerel.connect.client.connect.ApiTokenAndExpiration", apiTokenAndExpiration);
    }

    /**
     * Wraps the token, or null on logout, and passes it to TokenCache.store with deferred
     * unchanged; when storing ends, onTokenStored updates the user and runs runnable in the
     * background.
     */
    private void storeUser(ApiToken apiToken, boolean deferred, Runnable runnable) {
        ConnectLog.log("store user", apiToken);
        ApiTokenAndExpiration apiTokenAndExpiration = apiToken == null ? null : new ApiTokenAndExpiration(apiToken);
        TokenCache.store(this, apiTokenAndExpiration, deferred, stored -> onTokenStored(runnable, stored));
    }

    /**
     * Posts the refresh after delay only when a token was found, so nothing is scheduled while
     * signed out.
     */
    private void onTokenLoaded(long delay, ApiTokenAndExpiration apiTokenAndExpiration) {
        ConnectLog.log("loaded token from cache", apiTokenAndExpiration);
        if (apiTokenAndExpiration != null) {
            BaseApplication.mainHandler.postDelayed(refreshRunnable, delay);
        }
    }

    /**
     * Starts the remote sync of the primary state; login paths pass true and the login origin as
     * extra.
     */
    private void refreshPrimary(boolean loggedIn, String extra) {
        this.primaryState.startRemoteSync(false, loggedIn, extra);
    }

    /**
     * Runs on the main thread when postSignOut posts it.
     */
    private void signOutDelayed(ApiCallback apiCallback, ApiCallback apiCallback2, EventOptions eventOptions) {
        signOutInternal(apiCallback, apiCallback2, eventOptions);
    }

    private void notifyEvent(AccountEvent.EventType eventType) {
        notifyEventWith(eventType, null);
    }

    /**
     * Follow-up to updateProfile: it rebuilds the user from the updated token, fires
     * profileChanged, then runs runnable in the background, and returns Unit for the Kotlin
     * callback.
     */
    private Unit afterProfileRefresh(Runnable runnable, ApiTokenAndExpiration apiTokenAndExpiration) {
        refreshUser(apiTokenAndExpiration);
        notifyProfileChanged();
        BackgroundExecutor.execute(runnable);
        return Unit.INSTANCE;
    }

    private void notifyEventWith(AccountEvent.EventType eventType, Object data) {
        dispatchEvent(eventType, data, null);
    }

    /**
     * The background task of the server sign-out. It blocks its thread on a ConditionVariable
     * until the local logout's follow-up opens it, so the provider's logout comes after the user
     * is cleared and loggedOut has been dispatched. The connect type is read first, while the
     * profile still exists.
     */
    private void logoutUser(ProfileManager currentUser, EventOptions options) {
        long connectType = currentUser.getProfile().getConnectType();
        ConnectLog.log("logout user event before execution ");
        ConditionVariable conditionVariable = new ConditionVariable();
        logoutWithOptions(false, true, conditionVariable::open, options);
        conditionVariable.block();
        LoginProvider loginProvider = connectHandlers.get(connectType);
        if (loginProvider != null) {
            loginProvider.logout();
        }
    }

    /**
     * Each listener gets a new AccountEvent; if a listener throws, the rest get nothing and the
     * exception reaches the caller.
     */
    private void dispatchEvent(AccountEvent.EventType eventType, Object data, EventOptions eventExtra) {
        ConnectLog.log("will trigger example connect event", eventType);
        synchronized (listeners) {
            for (EventListener listener : listeners) {
                listener.onEvent(new AccountEvent(eventType, data, eventExtra));
            }
        }
    }

    /**
     * Without waitForLogin, loggedOut fires, settings close and runnable runs at once. With it, a
     * PendingLogout is registered first and loggedOut fires after that; closing settings and
     * running runnable are left to that object's onDone.
     */
    private void afterLogout(boolean waitForLogin, ProfileManager oldUser, EventOptions eventOptions, boolean showLogin,
                             String accountName, Runnable runnable) {
        if (!waitForLogin) {
            dispatchEvent(AccountEvent.EventType.loggedOut, oldUser, eventOptions);
            closeSettings(showLogin, accountName);
            BackgroundExecutor.execute(runnable);
            return;
        }
        BaseApplication.getComponent().addListener(new PendingLogout(this, showLogin, accountName, runnable));
        dispatchEvent(AccountEvent.EventType.loggedOut, oldUser, eventOptions);
    }

    /**
     * Runs once TokenCache has stored the token. Passing -1 makes scheduleRefresh time the next
     * refresh from the token's expiry, or only cancel the pending one when token is null.
     * refreshUser then swaps the user, and for a brand-new account copyAll gets a fresh ConfigSync
     * and the rebuilt state before runnable runs in the background.
     */
    private Unit onTokenStored(Runnable runnable, ApiTokenAndExpiration token) {
        scheduleRefresh(-1L, token);
        refreshUser(token);
        ProfileManager session = getCurrentUser();
        CloudSyncBase state = getState();
        if (session != null && session.getTokenAndExpiration().getApiToken().isUserNew()) {
            Prefs.PrefsMigrator.copyAll(new CloudSyncBase.ConfigSync(this, null, null), state);
        }
        BackgroundExecutor.execute(runnable);
        return Unit.INSTANCE;
    }

    /**
     * Loads the token through TokenCache and hands it to consumer; the result is whatever
     * TokenCache.load returns.
     */
    private static boolean runWithToken(Consumer<ApiTokenAndExpiration> consumer) {
        return TokenCache.load(token -> {
            consumer.accept(token);
            return Unit.INSTANCE;
        });
    }

    /**
     * Runs from start. Under settingsLock each helper is made at most once, and the stored token
     * is read only if refreshUser has never run: from preferences when TokenCache is enabled,
     * otherwise from the session store.
     */
    private void initialize() {
        uiCallbacks.onInit();
        synchronized (settingsLock) {
            getEnabledState();
            if (connectService == null) {
                connectService = new ProfilePhotoHelper(this);
            }
            if (!reloadUserExecuted) {
                PendingAuthCallbacks.INSTANCE.invoke(this, null);
                ApiTokenAndExpiration token;
                if (TokenCache.isEnabled()) {
                    token = readTokenFromStore();
                } else {
                    token = readCachedToken();
                }
                // With no stored token, refreshUser is skipped, so reloadUserExecuted stays false
                // and the next initialize reads the store again.
                if (token != null) {
                    refreshUser(token);
                }
            }
            if (refreshReceiver == null) {
                refreshReceiver = new UserRefreshReceiver();
            }
            if (profileCache == null) {
                profileCache = new ProfileCache();
            }
        }
        initFacebook();
        // Taken after the token read, so it is the id of the user loaded just above, or null.
        userId = getUserId();
    }

    public static ApiTokenAndExpiration readTokenFromStore() {
        return PreferenceUtils.getObject(ApiTokenAndExpiration.class,
                "com.fenlerel.connect.client.connect.d",
                "com.fenlerel.connect.client.connect.ApiTokenAndExpiration", null);
    }

    /**
     * Sends the events asynchronously over the events request, and apiCallback gets the outcome.
     */
    public static void logEvents(List list, ApiCallback apiCallback) {
        ApiRequest eventsSession = eventsSession();
        eventsSession.call(eventsSession.getApi(Events.class).logEvents(list)).enqueueCallback(apiCallback);
    }

    /**
     * Saves the current user id, null when signed out, under user-id in the device values and
     * flushes them.
     */
    private void updateUserIdentity() {
        DeviceUtils.setValue("user-id", getUserId());
        DeviceUtils.flush();
    }

    /**
     * Acts only when the settings dialog is open and nobody is logged in. It then dismisses the
     * dialog and, if showLogin is set, opens the default login dialog and calls startTokenFlow
     * with accountName. PendingLogout also calls this method.
     */
    void closeSettings(boolean showLogin, String accountName) {
        ToolbarDialog dialog = this.settingsDialog;
        if (dialog != null && !isLoggedIn()) {
            dialog.dismiss();
            this.settingsDialog = null;
            if (showLogin) {
                showLoginDefault(false, 0, this.uiCallbacks.prefersFullScreenLogin(), true).startTokenFlow(accountName);
            }
        }
    }

    /**
     * Cancels any pending refresh first. A delay of -1 times the next refresh from the token's
     * about-to-expire delta and posts nothing for a null token. Any other delay loads the cached
     * token and posts after that delay if a token exists; the offline path passes 60000, so the
     * retry comes a minute later.
     */
    private void scheduleRefresh(long delay, ApiTokenAndExpiration token) {
        ConnectLog.log("postRefreshApiAccess");
        Handler handler = BaseApplication.mainHandler;
        handler.removeCallbacks(refreshRunnable);
        if (delay == -1L) {
            ConnectLog.log("loaded token from cache", token);
            if (token != null) {
                handler.postDelayed(refreshRunnable, token.computeAboutToExpireDelta());
            }
            return;
        }
        runWithToken(cached -> onTokenLoaded(delay, cached));
    }

    private ApiRequest createSession() {
        return sessionFor(clientId);
    }

    /**
     * Writes the new profile into the cached token through TokenCache, after which
     * afterProfileRefresh rebuilds the user and sends the notices.
     */
    public void updateProfile(UserProfile userProfile, Runnable runnable) {
        ConnectLog.log("ExampleConnect profileRefreshed", userProfile);
        TokenCache.updateProfile(this, userProfile, token -> afterProfileRefresh(runnable, token));
    }

    /**
     * Builds a ProfileManager from the token, or null to sign out, and swaps it in under userLock.
     * The sync states are made again after that, so they use the new user and its account id; with
     * a null token the name becomes "null(common)". Log lines show the token only as *** or NULL.
     */
    public void refreshUser(ApiTokenAndExpiration apiTokenAndExpiration) {
        ConnectLog.log("refreshUser : loadTokenFromCache",
                apiTokenAndExpiration + " tkn=" + (apiTokenAndExpiration != null ? "***" : "NULL"));
        LogSink.instance.log(Log.DEBUG, "refreshUser", "loadTokenFromCache");
        ProfileManager profileManager;
        if (apiTokenAndExpiration != null) {
            String accountKey = ConnectUtils.getAccountKey();
            String serverName = FeatureFlags.getServerName();
            String serverUrl = FeatureFlags.getServerUrl();
            String applicationId = FeatureFlags.getApplicationId();
            profileManager = new ProfileManager(serverUrl, serverName, applicationId, this.clientId, apiTokenAndExpiration, accountKey);
            ConnectLog.log("refreshUser : user created", apiTokenAndExpiration + " tkn=***");
            LogSink.instance.log(Log.DEBUG, "refreshUser", "user created");
        } else {
            profileManager = null;
            Object[] objArr = new Object[2];
            objArr[0] = "refreshUser : user null";
            StringBuilder sb = new StringBuilder();
            sb.append((Object) null);
            sb.append(" tkn=NULL");
            objArr[1] = sb.toString();
            ConnectLog.log(objArr);
            LogSink.instance.log(Log.DEBUG, "refreshUser", "user null");
        }
        synchronized (this.userLock) {
            this.user = profileManager;
            this.reloadUserExecuted = true;
            StringBuilder sb2 = new StringBuilder();
            sb2.append("reloadUserExecuted = true tkn=");
            sb2.append(apiTokenAndExpiration != null ? "***" : "NULL");
            LogSink.instance.log(Log.DEBUG, "refreshUser", sb2.toString());
            this.userLock.notifyAll();
        }
        this.primaryState = new CloudSyncBase.ConfigSync(this);
        this.commonState = new CloudSyncBase.DefaultSync(this, getCurrentUser(), getAccountId() + "(common)");
        updateUserIdentity();
    }

    /**
     * Removes one occurrence of the listener.
     */
    public void removeListener(EventListener eventListener) {
        listeners.remove(eventListener);
    }

    /**
     * Logs in with a provider token synchronously. It waits for the token to be stored before it
     * fires loggedIn with origin and starts the sync, so listeners see the new user. It returns
     * false on a server failure or on any throwable.
     */
    protected boolean connectById(long connectType, String connectToken, String origin) {
        try {
            ConnectLog.log("connectById", connectType, connectToken);
            ApiRequest session = createSession();
            Connect connect = session.getApi(Connect.class);
            // An empty listener; its isCanceled value, false, is passed to executeSync.
            ResultListener resultListener = new ResultListener() {
                @Override
                public void onResult(ApiResult apiResult) {
                }

                @Override
                public boolean isCanceled() {
                    return false;
                }
            };
            ApiResult apiResult = session.call(connect.connectById(connectType, connectToken)).executeSync(resultListener.isCanceled());
            ConnectLog.log("connect.connectById.result", apiResult, apiResult.isSuccess());
            storeLocale(apiResult);
            if (apiResult.isSuccess()) {
                ConditionVariable conditionVariable = new ConditionVariable();
                storeUser((ApiToken) apiResult.getValue(), false, conditionVariable::open);
                conditionVariable.block();
                notifyEventWith(AccountEvent.EventType.loggedIn, origin);
                if (isSyncEnabled()) {
                    refreshPrimary(true, null);
                }
                return true;
            }
            return false;
        } catch (Throwable th) {
            ConnectLog.log("connectById failed", th);
            return false;
        }
    }

    /**
     * Hands the login to the provider that onAttachHost made for connectType, so the map must
     * already hold that type.
     */
    public void requestConnect(long connectType, ResultListener resultListener) {
        ConnectLog.log("requestConnect", connectType);
        connectHandlers.get(connectType).login(resultListener);
    }

    /**
     * Token login that runs asynchronously behind a progress dialog; ResultCallback stores the
     * token and fires loggedIn with origin. If building the call throws, the error is only logged
     * and apiCallback is not called.
     */
    protected void connectByToken(long connectType, String connectToken, ApiCallback apiCallback, String origin) {
        try {
            ConnectLog.log("connectByToken", connectType, connectToken);
            ApiRequest session = createSession();
            ApiCall apiCall = session.call(session.getApi(Connect.class).connectByToken(connectType, connectToken));
            ProgressDialogWrapper.wrapWithProgress(getActivity(), apiCall).enqueue(new ResultCallback("xchange", apiCallback, origin));
        } catch (Throwable th) {
            ConnectLog.log("connectByXchangeCode failed", th);
        }
    }

    public void requestResetPassword(String email, ApiCallback apiCallback) {
        ConnectLog.log("requestResetPassword");
        ApiRequest session = createSession();
        ApiCall apiCall = session.call(session.getApi(Auth.class).resetPasswordRequest(email));
        ProgressDialogWrapper.wrapWithProgress(getActivity(), apiCall).enqueueCallback(apiCallback);
    }

    /**
     * isWeb picks the web form of the exchange endpoint, and no progress dialog is shown here.
     */
    protected void connectByXchangeCode(long type, String code, boolean isWeb, ApiCallback callback, String extra) {
        try {
            ConnectLog.log("connectByXchangeCode", type, code);
            ApiRequest session = createSession();
            Connect connect = session.getApi(Connect.class);
            ApiCall apiCall;
            if (isWeb) {
                apiCall = session.call(connect.connectByWebXchangeCode(type, code));
            } else {
                apiCall = session.call(connect.connectByXchangeCode(type, code));
            }
            apiCall.enqueue(new ResultCallback("xchange", callback, extra));
        } catch (Throwable th) {
            ConnectLog.log("connectByXchangeCode failed", th);
        }
    }

    public void resendPassword(String email, ApiCallback apiCallback) {
        ConnectLog.log("resendPassword");
        ApiRequest session = createSession();
        ApiCall apiCall = session.call(session.getApi(Auth.class).resetPassword(email));
        ProgressDialogWrapper.wrapWithProgress(getActivity(), apiCall).enqueueCallback(apiCallback);
    }

    /**
     * Like connectByXchangeCode, but data is sent along with the code.
     */
    protected void connectByXchangeCodeWithMap(long type, String code, Map data, ApiCallback callback, String extra) {
        try {
            ConnectLog.log("connectByXchangeCode", type, code);
            ApiRequest session = createSession();
            session.call(session.getApi(Connect.class).connectByXchangeCode(type, code, data))
                    .enqueue(new ResultCallback("xchange", callback, extra));
        } catch (Throwable th) {
            ConnectLog.log("connectByXchangeCode failed", th);
        }
    }

    /**
     * mode 3 uses the signed-in user and needs one to exist. mode 2 resends the validation for
     * target anonymously. mode 1 resends it after a password reset. Any other mode throws an
     * assertion error before a request is made.
     */
    public void resendValidation(String target, ApiCallback apiCallback, int mode) {
        ConnectLog.log("resendValidation");
        ApiCall apiCall;
        if (mode == 3) {
            apiCall = getCurrentUser().resendValidation(target);
        } else {
            ApiRequest session = createSession();
            Auth auth = session.getApi(Auth.class);
            if (mode == 2) {
                apiCall = session.call(auth.resendValidation(target));
            } else {
                if (mode != 1) {
                    throw Assert.createAssertionError();
                }
                apiCall = session.call(auth.resendValidationAfterReset(target));
            }
        }
        ProgressDialogWrapper.wrapWithProgress(getActivity(), apiCall).enqueueCallback(apiCallback);
    }

    /**
     * With primary true the email value is removed, otherwise the phone value, through the user of
     * the primary state.
     */
    public void removeAlias(boolean primary, String value, ApiCallback apiCallback, String origin) {
        ProfileManager profileManager = getState().getUser();
        ApiCall apiCall = primary ? profileManager.removeEmail(value) : profileManager.removePhone(value);
        ProgressDialogWrapper.wrapWithProgress(getActivity(), apiCall).enqueue(new ResultCallback("sign up", apiCallback, origin));
    }

    public void resetPasswordWithToken(String email, String token, String password, ApiCallback apiCallback, String origin) {
        ConnectLog.log("resetPasswordWithToken");
        ApiRequest session = createSession();
        ApiCall apiCall = session.call(session.getApi(Auth.class).resetPasswordAttempt(email, token, password));
        ProgressDialogWrapper.wrapWithProgress(getActivity(), apiCall).enqueue(new ResultCallback("sign in forget password", apiCallback, origin));
    }

    /**
     * Each of these lifecycle calls goes to the activity's matching host hook and is ignored when
     * no activity is set.
     */
    public void onStart() {
        BaseLoginActivity activity = getActivity();
        if (activity != null) {
            activity.onHostStart();
        }
    }

    public void onStop() {
        BaseLoginActivity activity = getActivity();
        if (activity != null) {
            activity.onHostStop();
        }
    }

    public void setPauseListener(PauseListener pauseListener) {
        this.pauseListener = pauseListener;
    }

    public void onResume() {
        BaseLoginActivity activity = getActivity();
        if (activity != null) {
            activity.onHostResume();
        }
    }

    public void onDestroy() {
        BaseLoginActivity activity = getActivity();
        if (activity != null) {
            activity.onHostDestroy();
        }
    }

    /**
     * Starts at most one SDK init task while facebookTask is set. doWork returns early once the
     * done flag is stored, so later launches skip the init. When network operations are disabled,
     * the task clears facebookTask so that a later call can start again.
     */
    public void initFacebook() {
        if (this.facebookTask != null) {
            return;
        }
        this.facebookTask = new Task() {
            @Override
            protected void doWork() {
                if (PreferenceUtils.getBoolean("com.fenlerel.connect.client.connect.d", "FACEBOOK_AUTO_ENABLED", false)) {
                    return;
                }
                if (!isNetworkEnabled()) {
                    AccountManager2.this.facebookTask = null;
                    return;
                }
                ConnectLog.log("Facebook SDK init once");
                FacebookSdk.setAutoInitEnabled(true);
                FacebookSdk.sdkInitialize(BaseApplication.getInstance());
                FacebookSdk.fullyInitialize();
                FacebookSdk.setAutoLogAppEventsEnabled(true);
                FacebookSdk.setAdvertiserIDCollectionEnabled(true);
                PreferenceUtils.putBoolean("com.fenlerel.connect.client.connect.d", "FACEBOOK_AUTO_ENABLED", true);
            }
        };
        this.facebookTask.start();
    }

    /**
     * Returns null when there is no activity. Small screens get the animated sheet unless
     * forceFullDialog is set, while large screens always get the full SignInDialog. mode 9 also
     * tells the host the login is shown. The dialog is tracked and given to the activity.
     */
    public SignInDialog showLogin(boolean fromSettings, int mode, boolean fullScreen, String accountName, String hint,
                                  String message, AuthRequest authRequest, boolean forceFullDialog) {
        BaseLoginActivity activity = getActivity();
        if (activity == null) {
            return null;
        }
        ConnectLog.log("showLogin");
        SignInDialog dialog;
        if (!forceFullDialog && !DisplayUtils.isLargeScreen(BaseApplication.getInstance(), false)) {
            dialog = new AnimatedSheetDialog(this, fromSettings, mode, fullScreen, accountName, authRequest);
        } else {
            dialog = new SignInDialog(this, fromSettings, mode, fullScreen, accountName, authRequest);
        }
        DialogUtils.track(dialog);
        if (mode == 9) {
            this.uiCallbacks.onLoginShown();
        }
        activity.setLoginDialog(dialog);
        return dialog;
    }

    public SignInDialog showLoginDefault(boolean fromSettings, int mode, boolean fullScreen, boolean forceFullDialog) {
        return showLogin(fromSettings, mode, fullScreen, null, null, null, null, forceFullDialog);
    }

    /**
     * The prompt is shown before the activity takes it as its dialog holder, and nothing happens
     * without an activity.
     */
    public void showLogout(Runnable runnable) {
        BaseLoginActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        ConnectLog.log("showLogout");
        DialogHolder signOutPrompt = new SignOutPrompt(this, runnable);
        signOutPrompt.show();
        activity.setDialogHolder(signOutPrompt);
    }

    /**
     * Account id from the current user's token, or null when signed out.
     */
    public String getAccountId() {
        ProfileManager currentUser = getCurrentUser();
        if (currentUser != null) {
            return currentUser.getTokenAndExpiration().getApiToken().getAccountId();
        }
        return null;
    }

    /**
     * Keeps the dialog in settingsDialog so that closeSettings and onAttachHost can reach it.
     */
    public Dialog showSettings(String str) {
        BaseLoginActivity activity = getActivity();
        if (activity == null) {
            return null;
        }
        ConnectLog.log("showSettings");
        DialogUtils.track(this.settingsDialog = new UserSettingsDialog(this, str));
        activity.setLoginDialog(this.settingsDialog);
        return this.settingsDialog;
    }

    public BaseLoginActivity getActivity() {
        Reference<BaseLoginActivity> reference = activityRef;
        if (reference == null) {
            return null;
        }
        return reference.get();
    }

    /**
     * Email sign-in behind a progress dialog; a success goes through ResultCallback like the other
     * asynchronous logins.
     */
    public void signIn(String email, String password, ApiCallback apiCallback, String origin) {
        ConnectLog.log("signin", email);
        ApiRequest session = createSession();
        ApiCall apiCall = session.call(session.getApi(Auth.class).signIn(email, password));
        ProgressDialogWrapper.wrapWithProgress(getActivity(), apiCall).enqueue(new ResultCallback("sign in", apiCallback, origin));
    }

    public CloudSyncBase getState() {
        return primaryState;
    }

    /**
     * Treats the given token as a successful sign-in result and posts it to the main thread, with
     * no callback or origin and with EventOptions(true).
     */
    public void signInBySso(ApiToken apiToken) {
        ConnectLog.log("signInBySso", apiToken.getAccountId());
        ResultCallback resultCallback = new ResultCallback("sign in", null, null, new EventOptions(true));
        BaseApplication.mainHandler.post(() -> resultCallback.onResult(new ApiResult(apiToken)));
    }

    /**
     * The stored country, or zz when none has been received.
     */
    public String getCountry() {
        return PreferenceUtils.getString("com.fenlerel.connect.client.connect.d", "COUNTRY", "zz");
    }

    /**
     * handle is used both as the request's handle and as an argument of the call.
     */
    public void signInByToken(String handle, String code, ApiCallback apiCallback, String origin) {
        ConnectLog.log("signInByToken", handle, code);
        ApiRequest session = buildSessionWithKey(DeviceUtils.getDeviceId(), ConnectUtils.getAccountKey(), handle);
        session.call(session.getApi(Auth.class).signInByToken(handle, code))
                .enqueue(new ResultCallback("sign in", apiCallback, origin, new EventOptions(true)));
    }

    public LoginHost getHost() {
        return uiCallbacks;
    }

    public LoginHost getCallbacks() {
        return uiCallbacks;
    }

    /**
     * The host activity, or the application while there is none.
     */
    public Context getContext() {
        BaseLoginActivity activity = getActivity();
        return activity != null ? activity : BaseApplication.getInstance();
    }

    /**
     * The name of the signed-in user's Android account (see account.session), null when signed
     * out.
     */
    public String getAccountName() {
        ProfileManager currentUser = getCurrentUser();
        return currentUser != null ? AccountSessionKt.accountName(currentUser.getProfile()) : null;
    }

    /**
     * Reads the user from the token store again, after the device's accounts changed.
     */
    public void reloadUser() {
        // Needs the receiver made in initialize, and onReceive uses neither of its arguments.
        refreshReceiver.onReceive(BaseApplication.getInstance(), null);
    }

    public void signOut(ApiCallback apiCallback, ApiCallback apiCallback2) {
        signOutInternal(apiCallback, apiCallback2, new EventOptions(false));
    }

    /**
     * With no user, callback2 is posted to the main thread and callback runs at once, both with
     * (null, false). With a user, the server sign-out starts with logoutUser as its background
     * task; callback runs right away with (null, false), and callback2 gets the server's error and
     * cached flag when the answer arrives.
     */
    public void signOutInternal(ApiCallback callback, ApiCallback callback2, EventOptions eventOptions) {
        ConnectLog.log("signOut");
        ProfileManager profileManager = getCurrentUser();
        if (profileManager == null) {
            BaseApplication.mainHandler.post(() -> {
                if (callback2 != null) {
                    callback2.onComplete(null, false);
                }
            });
            if (callback != null) {
                callback.onComplete(null, false);
                return;
            }
        } else {
            ConnectLog.log("first - initialize executor with parameters");
            ApiCall apiCall = profileManager.signOut();
            apiCall.setBackgroundTask(() -> logoutUser(profileManager, eventOptions));
            ProgressDialogWrapper.wrapWithProgress(getActivity(), apiCall).enqueue(new ResultListener() {
                @Override
                public void onResult(ApiResult apiResult) {
                    ConnectLog.log("sign out result:", apiResult, apiResult.isSuccess());
                    if (callback2 != null) {
                        callback2.onComplete(apiResult.getError(), apiResult.isCached());
                    }
                }

                @Override
                public boolean isCanceled() {
                    return false;
                }
            });
            ConnectLog.log("trigger sign out successful even if we do not know the result");
            if (callback != null) {
                callback.onComplete(null, false);
            }
        }
    }

    /**
     * Logs only whether a token exists, never the token itself, and returns the user field as it
     * is.
     */
    public ProfileManager getCurrentUser() {
        ProfileManager currentUser = this.user;
        if (currentUser != null && currentUser.getTokenAndExpiration() != null) {
            ConnectLog.log("get user", "tkn=***");
        } else {
            ConnectLog.log("get user", "tkn=null");
        }
        return this.user;
    }

    /**
     * Local logout that does not wait for login and uses EventOptions(false).
     */
    public void logout(boolean showLogin, boolean rememberAccount, Runnable runnable) {
        logoutInternal(showLogin, rememberAccount, runnable, false, new EventOptions(false));
    }

    public ProfilePhotoHelper getConnectService() {
        return connectService;
    }

    public void logoutWithOptions(boolean showLogin, boolean rememberAccount, Runnable runnable, EventOptions eventOptions) {
        logoutInternal(showLogin, rememberAccount, runnable, false, eventOptions);
    }

    /**
     * If nobody is logged in, only the runnable runs. With rememberAccount, the account name
     * offered to the next login is the phone number if it is valid, otherwise the email.
     */
    public void logoutInternal(boolean showLogin, boolean rememberAccount, Runnable runnable, boolean waitForLogin,
                               EventOptions eventOptions) {
        ProfileManager profileManager = this.user;
        if (profileManager == null) {
            if (runnable != null) {
                BackgroundExecutor.execute(runnable);
            }
            return;
        }
        UserProfile profile;
        // For example, a profile with a valid phone offers the phone number, while an invalid
        // phone falls back to the email, which may itself be null.
        if (rememberAccount) {
            profile = profileManager.getProfile();
        } else {
            profile = null;
        }
        String str;
        if (profile != null) {
            String phoneNumber = profile.getPhoneNumber();
            str = !ConnectDialog.isValidPhone(phoneNumber) ? profile.getEmail() : phoneNumber;
        } else {
            str = null;
        }
        String accountName = str;
        // Clearing the stored token is what signs the user out; its follow-up clears the user,
        // then afterLogout runs with the values captured here.
        storeUser(null, waitForLogin,
                () -> afterLogout(waitForLogin, profileManager, eventOptions, showLogin, accountName, runnable));
    }

    /**
     * Defaults to on while the preference has never been written.
     */
    public boolean isSyncEnabled() {
        return PreferenceUtils.getBoolean("com.fenlerel.connect.client.connect.d", "sync", true);
    }

    /**
     * registerWithName takes the password before the last name.
     */
    public void signUpWithName(String firstName, String lastName, String password, ApiCallback callback, String extra) {
        ConnectLog.log("signup", firstName, lastName);
        ApiRequest session = createSession();
        ApiCall call = session.call(session.getApi(Auth.class).registerWithName(firstName, password, lastName));
        ProgressDialogWrapper.wrapWithProgress(getActivity(), call).enqueue(new ResultCallback("sign up", callback, extra));
    }

    @Override
    public void savePayments(List payments) {
        // Each pair holds a Payments.PaymentIn and its Callback. When signed out and the host
        // refuses anonymous payments, every callback gets couldNotLoadProfile and nothing is sent.
        // Otherwise all payments go in one request, made with the user's credentials or
        // anonymously.
        TraceUtils.begin();
        if (this.user == null && !uiCallbacks.allowsAnonymousPayments()) {
            LogSink.instance.log(Log.DEBUG, "Licenses", "savePayment user is null");
            for (Pair pair : (List<Pair>) payments) {
                ((LoginService.PaymentSaver.Callback) pair.second).onError(new ApiException(ApiErrorCode.couldNotLoadProfile));
            }
            return;
        }
        ProfileManager currentUser = this.user;
        ApiRequest request = currentUser == null ? createSession() : currentUser.createRequest(null);
        List paymentIns = new ArrayList<>(payments.size());
        for (Pair pair : (List<Pair>) payments) {
            paymentIns.add((Payments.PaymentIn) pair.first);
        }
        TraceUtils.trace("start query");
        // The result map is keyed by payment id. A failed call fails every callback with its
        // error, and a null map fails them with wipError.
        sendPayments(request, paymentIns, new ResultListener() {
            @Override
            public void onResult(ApiResult apiResult) {
                TraceUtils.trace("query responded");
                if (!apiResult.isSuccess()) {
                    for (Pair pair : (List<Pair>) payments) {
                        ((LoginService.PaymentSaver.Callback) pair.second).onError(apiResult.getError());
                    }
                } else {
                    Map map = (Map) apiResult.getValue();
                    if (map == null) {
                        for (Pair pair : (List<Pair>) payments) {
                            ((LoginService.PaymentSaver.Callback) pair.second).onError(new ApiException(ApiErrorCode.wipError));
                        }
                    } else {
                        boolean savedForThisUser = false;
                        boolean ownedByAnotherUser = false;
                        // For each payment, a missing result or status gives wipError. ok and
                        // already-owned count as saved for this user, owned by another user
                        // reports that user's id, and invalidPayment gets its own error code.
                        for (Pair pair : (List<Pair>) payments) {
                            Payments.SavePaymentResult result = (Payments.SavePaymentResult) map.get(((Payments.PaymentIn) pair.first)
                                    .getId());
                            LoginService.PaymentSaver.Callback callback = (LoginService.PaymentSaver.Callback) pair.second;
                            if (result == null) {
                                callback.onError(new ApiException(ApiErrorCode.wipError));
                                continue;
                            }
                            Payments.SavePaymentResult.Status status = result.getStatus();
                            if (status == null) {
                                callback.onError(new ApiException(ApiErrorCode.wipError));
                                continue;
                            }
                            switch (status) {
                                case ok:
                                    callback.onSuccess();
                                    savedForThisUser = true;
                                    break;
                                case paymentAlreadyExistsForThisUser:
                                    callback.onAlreadyOwned();
                                    savedForThisUser = true;
                                    break;
                                case paymentAlreadyExistsForAnotherUser:
                                    callback.onOwnedByAnotherUser(result.getAnotherUserId());
                                    ownedByAnotherUser = true;
                                    break;
                                case invalidPayment:
                                    callback.onError(new ApiException(ApiErrorCode.invalidPayment));
                                    break;
                                default:
                                    callback.onError(new ApiException(ApiErrorCode.wipError));
                                    break;
                            }
                            TraceUtils.trace("query result finished");
                        }
                        // Only a mix is reported to the host: at least one payment saved here and
                        // one owned elsewhere. For example, A ok and B owned by user X gives [(A,
                        // null), (B, X)]; every id is listed, with null for those not owned
                        // elsewhere.
                        if (savedForThisUser && ownedByAnotherUser) {
                            List list = new ArrayList<>();
                            Iterator iterator = payments.iterator();
                            while (iterator.hasNext()) {
                                String anotherUserId = null;
                                String id = ((Payments.PaymentIn) ((Pair) iterator.next()).first).getId();
                                Payments.SavePaymentResult result = (Payments.SavePaymentResult) map.get(id);
                                if (result != null
                                        && Payments.SavePaymentResult.Status.paymentAlreadyExistsForAnotherUser
                                        == result.getStatus()) {
                                    anotherUserId = result.getAnotherUserId();
                                }
                                list.add(new Pair(id, anotherUserId));
                            }
                            uiCallbacks.onPaymentsOwnedByAnotherUser(
                                    AccountManager2.this.user != null ? AccountManager2.this.user.getAccountId() : null, list);
                        }
                    }
                }
            }

            @Override
            public boolean isCanceled() {
                return true;
            }
        });
    }

    /**
     * The value read when EnabledState was made, taken from the enabled preference or the host's
     * default.
     */
    public boolean isAutoSyncEnabled() {
        return getEnabledState().isEnabled();
    }

    /**
     * Fires loggedOut with str as data; if a listener throws, the error goes to
     * Assert.checkThrowable rather than the caller.
     */
    public void dispatchLogout(String str, EventOptions eventOptions) {
        try {
            dispatchEvent(AccountEvent.EventType.loggedOut, str, eventOptions);
        } catch (Throwable th) {
            Assert.checkThrowable(th);
        }
    }

    /**
     * Off until the preference is written, and initFacebook waits for it.
     */
    public boolean isNetworkEnabled() {
        return PreferenceUtils.getBoolean("com.fenlerel.connect.client.connect.d", "NETWORK_OPS_ENABLED", false);
    }

    /**
     * True while a user object exists, even if its token has expired.
     */
    public boolean isLoggedIn() {
        return getCurrentUser() != null;
    }

    public void notifyDataChanged(Set set) {
        notifyEventWith(AccountEvent.EventType.dataChanged, set);
    }

    public void notifyLoginSkipped() {
        notifyEvent(AccountEvent.EventType.loginSkipped);
    }

    public void notifySyncComplete(String str) {
        notifyEventWith(AccountEvent.EventType.loginSyncComplete, str);
    }

    /**
     * Also writes the stored user id again.
     */
    public void notifyProfileChanged() {
        notifyEvent(AccountEvent.EventType.profileChanged);
        updateUserIdentity();
    }

    /**
     * Loads the profile of the primary state's user, so a signed-in user is needed.
     */
    public void requestProfile(ResultListener resultListener) {
        ApiCall apiCall = getState().getUser().loadProfile();
        ProgressDialogWrapper.wrapWithProgress(getActivity(), apiCall).enqueue(resultListener);
    }

    /**
     * When signed in, the user's own request verifies the phone; otherwise the anonymous auth
     * endpoint does.
     */
    public void verifyPhone(String phone, String code, ApiCallback apiCallback, String origin) {
        ConnectLog.log("verification", phone, code);
        ApiCall apiCall;
        if (isLoggedIn()) {
            apiCall = getState().getUser().verifyPhone(phone, code);
        } else {
            ApiRequest session = createSession();
            apiCall = session.call(session.getApi(Auth.class).verifyPhoneNumber(phone, code));
        }
        ProgressDialogWrapper.wrapWithProgress(getActivity(), apiCall).enqueue(new ResultCallback("sign up", apiCallback, origin));
    }

    /**
     * Makes the photo helper if start has not, restores its saved state and records the host.
     */
    public void onCreate(BaseLoginActivity baseLoginActivity, Bundle bundle) {
        if (this.connectService == null) {
            this.connectService = new ProfilePhotoHelper(this);
        }
        this.connectService.restoreState(bundle);
        this.activityRef = new WeakReference<>(baseLoginActivity);
    }

    /**
     * Starts login on every provider made so far.
     */
    public void onAttach(BaseLoginActivity baseLoginActivity) {
        for (long connectType : ConnectType.values()) {
            LoginProvider loginProvider = this.connectHandlers.get(connectType);
            if (loginProvider != null) {
                loginProvider.startLogin(baseLoginActivity);
            }
        }
    }

    /**
     * Cancels the pending token refresh while the host is paused, then tells the pause listener if
     * one is set.
     */
    public void onPauseHost(BaseLoginActivity baseLoginActivity) {
        BaseApplication.mainHandler.removeCallbacks(this.refreshRunnable);
        if (this.pauseListener != null) {
            this.pauseListener.onPause();
        }
    }

    /**
     * Passes the result to every provider, then to the photo helper if it exists.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        ConnectLog.log("ExampleConnect onActivityResult", requestCode, resultCode, intent);
        for (long connectType : ConnectType.values()) {
            LoginProvider loginProvider = connectHandlers.get(connectType);
            if (loginProvider != null) {
                loginProvider.onActivityResult(requestCode, resultCode, intent);
            }
        }
        ProfilePhotoHelper profilePhotoHelper = connectService;
        if (profilePhotoHelper != null) {
            profilePhotoHelper.onActivityResult(requestCode, resultCode, intent);
        }
    }

    /**
     * Checks and records the activity, makes any missing provider, handles a verification link in
     * the activity's intent, and lets an open settings dialog resume.
     */
    public void onAttachHost(BaseLoginActivity baseLoginActivity) {
        BaseActivity.checkActivity(baseLoginActivity);
        this.activityRef = new WeakReference<>(baseLoginActivity);
        for (long connectType : ConnectType.values()) {
            if (!this.connectHandlers.containsKey(connectType)) {
                this.connectHandlers.put(connectType, LoginProvider.create(this, connectType));
            }
        }
        verifyIntent(baseLoginActivity.getIntent());
        UserSettingsDialog userSettingsDialog = this.settingsDialog;
        if (userSettingsDialog != null) {
            userSettingsDialog.onResumed();
        }
    }

    /**
     * Needs connectService, which start or onCreate makes.
     */
    public void onSaveInstanceState(Bundle bundle) {
        this.connectService.saveState(bundle);
    }

    public void setHost(BaseLoginActivity baseLoginActivity) {
        this.activityRef = new WeakReference<>(baseLoginActivity);
    }

    public void start() {
        initialize();
    }

    /**
     * Only rebinds the host; this method does not check the new intent for a verification link.
     */
    public void onNewIntent(BaseLoginActivity baseLoginActivity, Intent intent) {
        this.activityRef = new WeakReference<>(baseLoginActivity);
    }

    public void addEmail(String email, ApiCallback apiCallback, String origin) {
        ApiCall apiCall = getState().getUser().addEmail(email);
        ProgressDialogWrapper.wrapWithProgress(getActivity(), apiCall).enqueue(new ResultCallback("sign up", apiCallback, origin));
    }

    /**
     * Duplicates are allowed, so a listener added twice gets each event twice.
     */
    public boolean addListener(EventListener eventListener) {
        return listeners.add(eventListener);
    }

    /**
     * Posts the sign-out to the main thread instead of running it on the caller's thread.
     */
    public void postSignOut(ApiCallback apiCallback, ApiCallback apiCallback2, EventOptions eventOptions) {
        BaseApplication.mainHandler.post(() -> signOutDelayed(apiCallback, apiCallback2, eventOptions));
    }

    /**
     * Posted on the main handler; each run refreshes the token with no callback.
     */
    private class RefreshTokenRunnable implements Runnable {
        @Override
        public void run() {
            ConnectLog.log("RefreshApiTokenRunnable.run");
            refreshApiAccess(null);
        }
    }

    /**
     * Reads the enabled preference once when made, so later writes are not seen by this instance.
     */
    private class EnabledState {
        private boolean enabled = PreferenceUtils.getBoolean("com.fenlerel.connect.client.connect.d",
                "enabled", uiCallbacks.isEnabledByDefault());

        public boolean isEnabled() {
            return enabled;
        }
    }

    private class UserRefreshReceiver extends BroadcastReceiver {
        /**
         * Compares the user before and after the reload. If there is no user either time, nothing
         * happens. If both exist, only a resync runs. A user that is gone fires loggedOut with the
         * old user, a new one fires loggedIn, and in both of those cases a resync follows when
         * sync is on.
         */
        private void handleRefresh(ProfileManager previousUser, ApiTokenAndExpiration token) {
            refreshUser(token);
            ProfileManager currentUser = getCurrentUser();
            if (previousUser != null || currentUser != null) {
                if (previousUser != null && currentUser != null) {
                    if (isSyncEnabled()) {
                        refreshPrimary(false, null);
                        return;
                    }
                } else {
                    if (currentUser == null) {
                        notifyEventWith(AccountEvent.EventType.loggedOut, previousUser);
                    } else {
                        notifyEvent(AccountEvent.EventType.loggedIn);
                    }
                    if (isSyncEnabled()) {
                        refreshPrimary(false, null);
                    }
                }
            }
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            ConnectLog.log("UserRefreshedBroadcastReceiver.onReceive");
            // Taken before the token load, so that handleRefresh compares the old user with the
            // rebuilt one.
            ProfileManager previousUser = getCurrentUser();
            runWithToken(token -> handleRefresh(previousUser, token));
        }
    }

    public interface PauseListener {
        void onPause();
    }

    public interface EventListener {
        void onEvent(AccountEvent accountEvent);
    }

    /**
     * The shared result handler of the asynchronous logins. tag only labels the log line, extra is
     * the origin passed to events and sync, and options go with loggedIn.
     */
    private class ResultCallback implements ResultListener {
        private final String tag;
        private final ApiCallback callback;
        private final String extra;
        private final EventOptions options;

        /**
         * Runs once the token is stored. The host is told the connect type name, loggedIn is
         * dispatched, then the sync starts or, with sync off, loginSyncComplete fires at once; the
         * callback comes last.
         */
        private void onLoginSuccess(ApiToken token, ApiResult result) {
            String typeAsString = ConnectType.getTypeAsString(token.getProfile().getConnectType());
            uiCallbacks.onLoggedIn(typeAsString, token);
            dispatchEvent(AccountEvent.EventType.loggedIn, extra, options);
            if (isSyncEnabled()) {
                refreshPrimary(true, extra);
            } else {
                notifySyncComplete(extra);
            }
            if (callback != null) {
                callback.onComplete(result.getError(), result.isCached());
            }
        }

        @Override
        public void onResult(ApiResult apiResult) {
            ConnectLog.log(getClass().getSimpleName(), tag, apiResult, apiResult.getErrorCode());
            // A failure leaves the stored user as it is and only informs the callback.
            if (!apiResult.isSuccess()) {
                if (callback != null) {
                    callback.onComplete(apiResult.getError(), apiResult.isCached());
                }
                return;
            }
            ApiToken token = (ApiToken) apiResult.getValue();
            storeUser(token, false, () -> onLoginSuccess(token, apiResult));
        }

        @Override
        public boolean isCanceled() {
            return true;
        }

        private ResultCallback(String tag, ApiCallback apiCallback, String extra, EventOptions eventExtra) {
            this.tag = tag;
            this.callback = apiCallback;
            this.extra = extra;
            this.options = eventExtra;
        }

        private ResultCallback(String tag, ApiCallback apiCallback, String extra) {
            this(tag, apiCallback, extra, null);
        }
    }

    private static class VerifyLink {
        private final String aid;
        private final String code;

        private VerifyLink(String aid, String code) {
            this.aid = aid;
            this.code = code;
        }

        /**
         * Only URIs that start with the verify prefix count, and a missing aid or code query
         * parameter becomes null.
         */
        public static VerifyLink fromIntent(Intent intent) {
            if (intent != null && intent.getData() != null
                    && intent.getData().toString().startsWith(FeatureFlags.getVerifyUrlPrefix())) {
                Uri data = intent.getData();
                return new VerifyLink(data.getQueryParameter("aid"), data.getQueryParameter("code"));
            }
            return null;
        }

        public String getAid() {
            return this.aid;
        }

        public String getCode() {
            return this.code;
        }
    }

    /**
     * Adapts the callback form to LoginService.ExecutionCallback. The listener gets the error's
     * code.
     */
    public static class EventsLogger implements LoginService.ExecutionCallback {
        @Override
        public void execute(List list, ApiExecutionListener listener) {
            AccountManager2.logEvents(list, (error, cached) -> {
                if (listener != null) {
                    listener.onExecuted(ApiResult.toErrorCode(error));
                }
            });
        }
    }
}
