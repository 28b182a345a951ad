/*
 * The login contract that BaseLoginActivity and LoginHost implementations talk to. Every member
 * has a default that does nothing, returns null or false, or delegates to another member, so an
 * implementation overrides only what it supports. Activity lifecycle calls arrive through the
 * onActivity* hooks in the order BaseLoginActivity makes them. Dialog creation runs through one
 * chain of defaults ending at createDialog. The nested interfaces define the scopes, account
 * pages, event listeners, result listeners and request executor that implementations pass around.
 */
package app.login;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;
import com.fenlerel.connect.common.io.ApiException;
import com.fenlerel.connect.common.util.ApiExecutionListener;

import java.util.List;
import java.util.Set;

import app.auth2.EventOptions;
import app.context.BaseActivity;
import app.context.BaseApplication;
import com.fenlerel.connect.client.utils.ConnectLog;

/**
 * Login/Logout service; every method has a default implementation.
 */
public interface LoginService {
    default boolean isActive() {
        return false;
    }

    default boolean postToMain(Runnable r) {
        // A null runnable counts as success without posting anything; otherwise the result is that
        // of Handler.post, which is false when the main looper no longer accepts messages.
        return r == null || BaseApplication.mainHandler.post(r);
    }

    default void runWithDefaults(boolean showLogin, boolean rememberAccount, Runnable afterLogout, boolean waitForLogin) {
        // Arguments are passed on in order, along with new EventOptions(false).
        runWithCallback(showLogin, rememberAccount, afterLogout, waitForLogin, new EventOptions(false));
    }

    default void runWithCallback(boolean showLogin, boolean rememberAccount, Runnable afterLogout, boolean waitForLogin, EventOptions eventOptions) {
        // The default ignores every flag and only posts afterLogout to the main thread.
        if (afterLogout != null) {
            BaseApplication.mainHandler.post(afterLogout);
        }
    }

    default boolean isSignedIn() {
        return false;
    }

    /**
     * Null means this service has no executor for batched requests.
     */
    default ExecutionCallback getExecutionCallback() {
        return null;
    }

    default void onScopeChanged(LoginScope loginScope) {
    }

    default String getCurrentUserId() {
        return null;
    }

    default ResultListener getResultListener() {
        return null;
    }

    default void addListener(LoginEvents listener) {
    }

    default void removeListener(LoginEvents listener) {
    }

    default void onMessageReceived(RemoteMessage message) {
        // The default only writes a log line, and only when the application's log settings are
        // enabled.
        if (BaseApplication.getInstance().getLogSettings().isEnabled()) {
            ConnectLog.log("ILogin default impl");
        }
    }

    default void onNotice(String token) {
    }

    default void onNewToken(String token) {
        // Tokens from onNewToken go through onNotice, so overriding onNotice alone catches both
        // kinds of call.
        onNotice(token);
    }

    /**
     * The device's accounts changed outside this app; intent is the broadcast that told so, if any.
     */
    default void resetAccountState(Intent intent) {
    }

    default void onActivityStart(BaseLoginActivity activity) {
    }

    default void onActivityCreate(BaseLoginActivity activity, Bundle savedInstanceState) {
    }

    default void onActivityPause(BaseLoginActivity activity) {
    }

    default void onActivityStop(BaseLoginActivity activity) {
    }

    default void onActivityNewIntent(BaseLoginActivity activity, Intent intent) {
    }

    default void onActivityDestroy(BaseLoginActivity activity) {
    }

    default void onSaveState(Bundle outState) {
    }

    default String getDefaultTag() {
        return "zz";
    }

    default void initialize(Context app, AccountPage accountPage, Source activator) {
    }

    default void onReset() {
    }

    default void setAutoLogin(boolean autoLogin) {
    }

    default String getAccountName() {
        return null;
    }

    default void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    /**
     * Each step of the chain fills one more default: the start text becomes null, then the text id
     * becomes 0, then the cancel text, OK text and listener become null. Overriding createDialog
     * alone therefore serves all three shorter forms.
     */
    default Dialog createDialogNoText(boolean useCancelText, boolean setOnCancelListener, boolean forLoginScreen) {
        return createDialogWithText(useCancelText, setOnCancelListener, null, forLoginScreen);
    }

    default Dialog createDialogWithText(boolean useCancelText, boolean setOnCancelListener, String startText, boolean forLoginScreen) {
        return createDialogWithTitle(useCancelText, setOnCancelListener, startText, 0, forLoginScreen);
    }

    default Dialog createDialogWithTitle(boolean useCancelText, boolean setOnCancelListener, String startText, int startTextId, boolean forLoginScreen) {
        return createDialog(useCancelText, setOnCancelListener, startText, startTextId, null, null, null, forLoginScreen);
    }

    default Dialog createDialog(boolean useCancelText, boolean setOnCancelListener, String startText, int startTextId, String cancelText, String okText, AuthRequest listener, boolean forLoginScreen) {
        // The default returns null, so callers can get no dialog; BaseLoginActivity null-checks
        // its dialog fields, so a null dialog can be stored.
        return null;
    }

    default Dialog createSimpleDialog(boolean useCancelText, int startTextId, boolean forLoginScreen) {
        return null;
    }

    default void onActivityResume(BaseLoginActivity activity) {
        // This is the only activity hook with a body by default; overriding it without calling
        // checkActivity drops that check on every resume.
        BaseActivity.checkActivity(activity);
    }

    default String getSessionToken() {
        return null;
    }

    /**
     * The key and signature the events server knows the application by; none by default.
     */
    default String getEventsKey() {
        return null;
    }

    default String getEventsSignature() {
        return null;
    }

    /**
     * BaseLoginActivity passes LOGIN on resume when a user is signed in.
     */
    enum LoginScope {
        ALL,
        LOGIN
    }

    enum AccountPage {
        MYACCOUNT, DASHBOARD
    }

    /**
     * Only onDone is required: onCompleteDetailed falls back to onDone and onMessageDetailed to
     * onMessage, so a listener that overrides just the plain forms still receives the detailed
     * calls.
     */
    interface LoginEvents {
        void onDone();

        default void onFinished() {
        }

        default void onCompleteDetailed(EventOptions result) {
            onDone();
        }

        default void onVisibilityChanged(boolean refreshing) {
        }

        default void onAccountChanged(String accountId) {
        }

        default void onMessageDetailed(String message, EventOptions result) {
            this.onMessage(message);
        }

        default void onMessage(String message) {
        }

        default void onCancel() {
        }

        default void onRefresh() {
        }

        default void onKeysChanged(Set<String> changed) {
        }
    }

    /**
     * The nested listeners form a chain in which FullListener extends SuccessListener, which
     * extends ErrorListener. A FullListener must therefore implement onUpdate, onFinish, onSuccess
     * and onError. None of them extends ResultListener itself.
     */
    interface ResultListener {
        void onResult(List entry);

        interface FullListener extends SuccessListener {
            void onUpdate(String updateInProgress);

            void onFinish();
        }

        interface SuccessListener extends ErrorListener {
            void onSuccess();
        }

        interface ErrorListener {
            void onError(ApiException e);
        }
    }

    /**
     * A result listener that gets the payments to save: a list of Pairs of a
     * Payments.PaymentIn and the Callback told how saving it went.
     */
    interface PaymentSaver extends ResultListener {
        void savePayments(List payments);

        @Override
        default void onResult(List entry) {
            // The list is passed to savePayments as received, so an implementer only writes
            // savePayments.
            savePayments(entry);
        }

        /**
         * Besides success and error, a payment can turn out to be owned already or to belong to
         * another user id.
         */
        interface Callback extends ResultListener.SuccessListener {
            void onAlreadyOwned();

            void onOwnedByAnotherUser(String anotherUserId);
        }
    }

    interface ExecutionCallback {
        void execute(List requests, ApiExecutionListener listener);
    }
}
