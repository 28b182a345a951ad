package app.login;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.google.firebase.messaging.RemoteMessage;
import com.fenlerel.base.R;
import com.fenlerel.connect.common.beans.ApiToken;

import java.util.List;

import account.dialogs.SignInTarget;
import app.auth2.EventResult;
import app.context.BaseApplication;

/**
 * Host-side hooks for login. Only the methods without a default must be implemented; the rest are
 * no-ops or return fixed values.
 */
public interface LoginHost {
    boolean isAvailable();

    default void onCreated() {
    }

    default void onDestroyed() {
    }

    default void onStarted() {
    }

    default void onStopped() {
    }

    default void onResumed() {
    }

    Intent createIntent();

    void startLogin(Activity activity);

    Uri buildUri(String authority, String path, LoginService.AccountPage accountPage);

    default int getTitleResId() {
        return R.string.login_title;
    }

    default CharSequence getLabel() {
        // Looked up through BaseApplication each call, so it follows the current resources.
        return BaseApplication.getStr(R.string.login_label);
    }

    default boolean isTrialActive() {
        return false;
    }

    default boolean isLoginRequired() {
        return false;
    }

    default boolean isOnline() {
        return false;
    }

    default void onAttach(Context ctx) {
    }

    default void onActivityAttached(Activity context) {
    }

    default void onEvent(String tag, EventResult res) {
    }

    void onMessage(RemoteMessage message);

    void onInfo(String message);

    default boolean isRefreshable() {
        // Refreshable by default, while isOnline defaults to false. Hosts relying on refresh
        // should override both.
        return true;
    }

    default void onRefresh() {
    }

    default void onLoginState(boolean state) {
    }

    default void onTokenUpdated(String accountId, ApiToken token) {
    }

    default void onSyncEvent(EventResult result) {
    }

    default void onSelectionChanged(String accountId, List entries) {
    }

    default void onReset() {
    }

    default boolean isLoading() {
        return false;
    }

    default void onLogout() {
    }

    boolean isLoggedIn();

    String getAccountId();

    String getLoginUrl(boolean save);

    default String getAccountEmail() {
        // By default this returns the application's variant, not an address taken from the
        // account.
        return BaseApplication.getInstance().getVariant();
    }

    default boolean isFeatureEnabled() {
        return true;
    }

    default boolean isDeviceAllowed() {
        return true;
    }

    default boolean isSyncEnabled() {
        return false;
    }

    boolean canLogout();

    default SignInTarget getActiveStorage() {
        // Defaults differ: active and preferred storage are DRIVE, the default storage is DEVICES.
        return SignInTarget.DRIVE;
    }

    default SignInTarget getPreferredStorage() {
        return SignInTarget.DRIVE;
    }

    default SignInTarget getDefaultStorage() {
        return SignInTarget.DEVICES;
    }
}
