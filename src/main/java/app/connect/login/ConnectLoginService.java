/*
 * Adapts an AccountManager2 session to the LoginService interface; activity lifecycle calls,
 * dialogs, tokens and push messages are mostly passed straight to the session or its callbacks.
 * The constructor registers the service as a session listener, so each AccountEvent reaches
 * onEvent. onEvent hands UiDispatch two tasks. onSessionEvent refreshes the session callbacks and
 * forwards data and sync events to LoginManager2, while notifyListeners turns the event into a
 * LoginEvents call on each registered listener. initialize fetches a profile configuration URL and
 * opens it, finishing the given Source on every path.
 */
package app.connect.login;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.google.firebase.messaging.RemoteMessage;
import com.fenlerel.connect.client.R;
import com.fenlerel.connect.client.connect.ApiTokenAndExpiration;
import com.fenlerel.connect.client.utils.ProgressDialogWrapper;
import com.fenlerel.connect.common.io.ApiErrorCode;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import app.auth2.AccountEvent;
import app.auth2.AccountManager2;
import app.auth2.ConnectComponent;
import app.auth2.EventOptions;
import app.auth2.ProfileManager;
import app.context.BaseApplication;
import app.util.Assert;
import app.login.AuthRequest;
import app.login.LoginManager2;
import app.login.LoginService;
import app.login.NamedItem;
import app.login.Source;
import app.login.BaseLoginActivity;
import app.result.ApiResult;
import app.result.ResultListener;

import account.dialogs.ConnectDialog;
import account.dialogs.VerificationSender;
import account.session.PendingAuthCallbacks;

import app.context.Navigator;
import app.prefs.PrefsStore;
import app.logs.Debug2;
import app.util.UiDispatch;

public class ConnectLoginService implements LoginService, AccountManager2.EventListener, ConnectComponent {
    private final AccountManager2 session;
    /**
     * Set once any login or settings dialog is requested through createDialog.
     */
    private boolean loginStarted;
    private final List<LoginEvents> listeners = new ArrayList<>();
    /**
     * A DeferredValue made with the service; its getName blocks the caller until its condition is
     * opened.
     */
    private final NamedItem pendingValue = new DeferredValue();

    /**
     * Copies the event's Set value into a list; if the value is not a Set, the failure is reported
     * through Assert and null is returned and passed on as is.
     */
    private static ArrayList toList(AccountEvent event) {
        try {
            return new ArrayList<>((Set<?>) event.getValue());
        } catch (Throwable e) {
            Assert.checkThrowable(e);
            return null;
        }
    }

    /**
     * Each handled type ends in a callbacks refresh, with logout and login doing their extra work
     * first. Types not listed here, such as userChanged and loginSkipped, reach only the
     * listeners.
     */
    private void onSessionEvent(AccountEvent event) {
        switch (event.getType()) {
            case profileChanged:
                session.getCallbacks().onRefresh();
                break;
            case dataChanged:
                session.getCallbacks().onRefresh();
                LoginManager2.sendAccountDataChanged(toList(event));
                break;
            case loginEnabledChanged:
                session.getCallbacks().onRefresh();
                break;
            case loggedOut:
                handleLoggedOut(event);
                session.getCallbacks().onRefresh();
                break;
            case loginSyncComplete:
                session.getCallbacks().onRefresh();
                LoginManager2.sendSyncComplete((String) event.getValue());
                break;
            case loggedIn:
                session.getCallbacks().onSyncEvent(event.getExtra());
                session.getCallbacks().onRefresh();
                break;
        }
    }

    private void notifyListeners(AccountEvent event){
        // Iterates over a copy so that a listener may add or remove listeners from inside its
        // callback without breaking the loop.
        for(LoginEvents r : new ArrayList<>(listeners)) {
            switch (event.getType()) {
                case userChanged:
                    r.onRefresh();
                    break;
                case profileChanged:
                    r.onFinished();
                    break;
                case dataChanged:
                    r.onKeysChanged((Set<String>) event.getValue());
                    break;
                case loginEnabledChanged:
                    r.onVisibilityChanged(event.getValue() == Boolean.TRUE);
                    break;
                case loggedOut:
                    r.onCompleteDetailed(event.getExtra());
                    break;
                case loginSyncComplete:
                    r.onAccountChanged((String) event.getValue());
                    break;
                case loginSkipped:
                    r.onCancel();
                    break;
                case loggedIn:
                    r.onMessageDetailed((String) event.getValue(), event.getExtra());
                    break;
            }
        }
    }

    /**
     * Logout events may carry either the profile or its user id; any other value leaves the id
     * null.
     */
    private void handleLoggedOut(AccountEvent event){
        final Object value = event.getValue();

        String userId = null;
        if(value instanceof ProfileManager)
            userId = ((ProfileManager) value).getUserId();
        else if(value instanceof String)
            userId = (String)value;

        EventOptions logoutOptions = null;
        final EventOptions extra = event.getExtra();
        // A missing extra is reported and then replaced by EventOptions(false).
        if(Assert.check(extra instanceof EventOptions))
            logoutOptions = extra;
        else
            logoutOptions = new EventOptions(false);

        session.getCallbacks().logout(userId, logoutOptions);
    }

    @Override
    public Dialog createDialog(boolean isLogin, boolean clearBackStack, String message, int dialogTitle, String dialogMessage, String dialogButton, AuthRequest req, boolean forbidCancel) {
        // Set before branching, so the request counts whether it opens settings or login.
        loginStarted = true;
        // Logged-in users get the settings dialog with the message; everyone else gets the full
        // login dialog.
        if(session.isLoggedIn())
            return session.showSettings(message);
        else
            return session.showLogin(isLogin, dialogTitle, clearBackStack, message, dialogMessage, dialogButton, req, forbidCancel);
    }

    @Override
    public boolean isSignedIn() {
        return session.isLoggedIn();
    }

    @Override
    public String getDefaultTag() {
        return session.getCountry();
    }

    @Override
    public boolean postToMain(Runnable r) {
        return PendingAuthCallbacks.INSTANCE.invoke(session, r);
    }

    @Override
    public void onActivityNewIntent(BaseLoginActivity source, Intent intent) {
        session.onNewIntent(source, intent);
    }

    @Override
    public void onActivityStart(BaseLoginActivity source) {
        session.setHost(source);
    }

    @Override
    public boolean isActive() {
        return session.isAutoSyncEnabled();
    }

    @Override
    public LoginService.PaymentSaver getResultListener() {
        // Returns the session itself as the saver, but only when auto sync is on and the callbacks
        // report being available.
        if(!isActive() || !session.getCallbacks().isAvailable())
            return null;

        return getSession();
    }

    @Override
    public void removeListener(LoginEvents listener) {
        listeners.remove(listener);
    }

    @Override
    public void addListener(LoginEvents listener) {
        listeners.add(listener);
    }

    @Override
    public void onActivityCreate(BaseLoginActivity source, Bundle savedInstanceState) {
        // The saved state is handed to the session before the activity is attached as its host.
        session.onCreate(source, savedInstanceState);
        session.onAttachHost(source);
    }

    @Override
    public void onSaveState(Bundle outState) {
        session.onSaveInstanceState(outState);
    }

    public AccountManager2 getSession() {
        return session;
    }

    @Override
    public AccountManager2 getConnect() {
        return session;
    }

    @Override
    public void initialize(Context ctx, final AccountPage page, final Source source) {
        ProfileManager user = session.getCurrentUser();
        // Without a current user, an error shows and the source is finished at once, with no
        // network call.
        if(user == null) {
            ConnectDialog.showMessageResource(session.getContext(), 0, R.string.error_generic);
            if(source != null)
                source.done();
            return;
        }

        // The profile call runs behind a progress dialog, and its value is the configuration URL.
        ProgressDialogWrapper.wrapWithProgress(ctx, user.getProfileCall()).enqueue(new app.result.ResultListener<String>() {
            @Override
            public void onResult(ApiResult<String> result) {
                if(result.isSuccess()) {
                    String configUrl = result.getValue();
                    // An empty URL is treated like an error and shows the generic message.
                    if(TextUtils.isEmpty(configUrl)){
                        ConnectDialog.showMessageResource(session.getContext(), 0, R.string.error_generic);
                        if(source!=null)
                            source.done();
                    } else {
                        String accountId = session.getAccountId();
                        Uri uri = session.getCallbacks().buildUri(accountId, configUrl, page);
                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        Navigator.open(session.getContext(), intent);
                        if (source != null)
                            source.done();
                    }
                } else {
                    if(source!=null)
                        source.done();

                    // Cached failures finish the source but show nothing.
                    if(result.isCached())
                        return;

                    // An unverified identity triggers a new verification send instead of an error
                    // dialog; other client errors show the generic message, and the rest show
                    // their error code.
                    if(result.getError().getApiErrorCode().in(ApiErrorCode.identityNotValidatedYet)){
                        VerificationSender sender = new VerificationSender(session, session.getContext());
                        sender.send(null);
                    } else if(result.getError().getApiErrorCode().in(ApiErrorCode.clientError)){
                        ConnectDialog.showMessageResource(session.getContext(), 0, R.string.error_generic);
                    } else
                        ConnectDialog.showErrorCode(session.getContext(), result.getErrorCode());
                }

            }

            @Override
            public boolean isCanceled() {
                return false;
            }
        });
    }

    @Override
    public void onActivityResume(BaseLoginActivity source) {
        session.onResume();
    }

    @Override
    public Dialog createSimpleDialog(boolean isLogin, int title, boolean forbidCancel) {
        if(session.isLoggedIn())
            return null;

        return session.showLoginDefault(isLogin, title, forbidCancel, true);
    }

    @Override
    public void onActivityStop(BaseLoginActivity source) {
        session.onStop();
    }

    /**
     * Null when there is no user or the user has no token record.
     */
    public String getApiToken() {
        ProfileManager user = session.getCurrentUser();
        if(user == null)
            return null;
        ApiTokenAndExpiration tokenAndExpiration = user.getTokenAndExpiration();
        if(tokenAndExpiration == null)
            return null;
        return tokenAndExpiration.getToken();
    }

    @Override
    public void onMessageReceived(RemoteMessage msg) {
        if(BaseApplication.getInstance().getLogSettings().isEnabled())
            Debug2.log("ConnectLogin pushListenerServiceOnMessageReceived");
        getSession().getCallbacks().onMessage(msg);
    }

    @Override
    public String getSessionToken() {
        ProfileManager user = session.getCurrentUser();
        if(user == null)
            return null;
        return user.getSessionToken();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        session.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void setAutoLogin(boolean value) {
        // Stored in a fixed shared-preferences file under auto_logged.
        PrefsStore.putBoolean(PrefsStore.getPrefs("com.fenlerel.connect.client.connect.d"), "auto_logged", value);
    }

    @Override
    public void runWithCallback(boolean showLogin, boolean rememberAccount, Runnable afterLogout, boolean waitForLogin, EventOptions eventOptions) {
        session.logoutInternal(showLogin, rememberAccount, afterLogout, waitForLogin, eventOptions);
    }

    @Override
    public ExecutionCallback getExecutionCallback() {
        return new AccountManager2.EventsLogger();
    }

    @Override
    public void onActivityPause(BaseLoginActivity source) {
        session.onPauseHost(source);
    }

    @Override
    public String getCurrentUserId() {
        if(session.getCurrentUser()==null)
            return null;
        else
            return session.getCurrentUser().getUserId();
    }

    @Override
    public void onNotice(String url) {
        getSession().getCallbacks().onInfo(url);
    }

    @Override
    public void onScopeChanged(LoginScope scope) {
        // Any scope other than LOGIN destroys the session; LOGIN only stops it.
        if(!LoginScope.LOGIN.equals(scope)) {
            session.onDestroy();
            return;
        }

        session.onStop();
    }

    @Override
    public void onEvent(final AccountEvent event) {
        // Events are not handled inline; UiDispatch receives the session-side step and the
        // listener step as two separate tasks for the same event.
        UiDispatch.dispatch(()->onSessionEvent(event),()->notifyListeners(event));
    }

    @Override
    public void onActivityDestroy(BaseLoginActivity source) {
        session.onDestroy();
    }

    @Override
    public void onReset() {
        session.start();
    }

    @Override
    public void resetAccountState(Intent intent) {
        session.reloadUser();
    }

    @Override
    public String getAccountName() {
        return session.getAccountName();
    }

    /**
     * Registers itself with the session during construction, so events can arrive before any
     * listener has been added.
     */
    public ConnectLoginService(AccountManager2 session) {
        this.session = session;
        session.addListener(this);
    }
}
