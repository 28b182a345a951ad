/*
 * The interface a login service uses to query and notify the application that hosts it;
 * LoginFactory.create receives it next to the LoginConfig. Ten methods have no default:
 * availability, intent and URI building, starting login, messages, logged-in state, account id,
 * login URL and whether logout is allowed. The defaults do nothing or return fixed values, so a
 * host only overrides what it supports. Some defaults read resources or the BaseApplication
 * instance and need the application to be running.
 */
package app.login;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.google.firebase.messaging.RemoteMessage;
import com.fenlerel.base.R;
import com.fenlerel.connect.common.beans.ApiToken;

import java.util.List;

import account.dialogs.SignInTarget;
import app.auth2.EventOptions;
import app.context.BaseApplication;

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
        // Resource id only; the string is resolved by whoever shows the title, whereas getLabel
        // resolves its string on each call.
        return R.string.login_title;
    }

    default CharSequence getLabel() {
        return BaseApplication.getStringById(R.string.login_label);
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

    default void onEvent(String tag, EventOptions res) {
    }

    void onMessage(RemoteMessage message);

    void onInfo(String message);

    default boolean isRefreshable() {
        return true;
    }

    default void onRefresh() {
    }

    default void onLoginState(boolean state) {
    }

    default void onTokenUpdated(String accountId, ApiToken token) {
    }

    default void onSyncEvent(EventOptions result) {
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
        // By default this is BaseApplication's variant string, not a value read from an account.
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
        // Active and preferred storage both default to DRIVE, while the default storage is
        // DEVICES.
        return SignInTarget.DRIVE;
    }

    default SignInTarget getPreferredStorage() {
        return SignInTarget.DRIVE;
    }

    default SignInTarget getDefaultStorage() {
        return SignInTarget.DEVICES;
    }

    /**
     * The key the application is known by on the account server.
     */
    default String getKey() {
        // The installed package name serves as the key unless a host overrides it.
        return BaseApplication.getInstance().getPackageName();
    }

    default void onInit() {
    }

    default void onLoginShown() {
    }

    default void onLoggedIn(String connectType, ApiToken token) {
    }

    /**
     * The signed-out user's id and the options the sign-out was done with.
     */
    default void logout(String accountId, EventOptions options) {
        // accountId and options are ignored by default, so a host that overrides only onLogout
        // still gets called on every logout.
        onLogout();
    }

    default void onCountryChanged() {
    }

    default void refreshConfig(boolean force) {
    }

    default boolean prefersFullScreenLogin() {
        return false;
    }

    default boolean isEnabledByDefault() {
        return false;
    }

    /**
     * Payments are saved on the server also while nobody is signed in.
     */
    default boolean allowsAnonymousPayments() {
        return true;
    }

    /**
     * Called when some of the payments saved for this account belong to another account: entries
     * are Pairs of the payment id and the other account's id (null for this account's payments).
     */
    default void onPaymentsOwnedByAnotherUser(String accountId, List entries) {
    }

    default boolean isPhoneSignUpAllowed() {
        return true;
    }

    default boolean isPhoneSignUpEnabled() {
        return true;
    }

    default boolean isPhoneLoginEnabled() {
        return true;
    }

    default void notifyChanged() {
    }

    default void notifyClosed() {
    }

    default void onMailSignUpChosen() {
    }

    default void onSmsVerificationClosed() {
    }

    default boolean isSignOutWarningEnabled() {
        return false;
    }

    default boolean hasSignOutAlternative() {
        return false;
    }

    default void openSignOutAlternative(Context context) {
    }

    default String getAddEmailMessage(boolean invited) {
        BaseApplication app = BaseApplication.getInstance();
        // When invited, the R.string.A0 format is filled with the R.string.g text; otherwise the
        // plain add_email string is returned.
        return invited ? app.getString(R.string.A0, app.getString(R.string.g)) : app.getString(R.string.add_email);
    }

    default void showNoConnectionDialog(Activity activity) {
        // The dialog is attached to the given activity, which must still be able to show windows;
        // the close button has a null listener, so pressing it only dismisses the dialog.
        new AlertDialog.Builder(activity)
                .setMessage(R.string.connect_err_no_internet)
                .setPositiveButton(R.string.close, null)
                .show();
    }
}
