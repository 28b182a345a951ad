/*
 * Signs a user in through one of several external identity providers and hands the resulting token
 * or authorization code to AccountManager2's connect methods. create picks a subclass by
 * ConnectType. Callers then call login with a ResultListener, forward activity results through
 * onActivityResult, and call logout to drop saved credentials. The Google, Huawei and Apple flows
 * register a per-attempt object under request codes in a static map and save codes and tokens in
 * their own SharedPreferences. They then finish on a background executor that reads those saved
 * values back. A shared loading dialog is created and dismissed only inside UI-thread runnables.
 */
package app.auth2;

import static com.fenlerel.connect.client.utils.ConnectLog.log;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.fenlerel.connect.client.R;
import com.fenlerel.connect.client.utils.LoadingDialog;
import com.fenlerel.connect.common.beans.ConnectType;
import com.fenlerel.connect.common.io.ApiErrorCode;
import com.fenlerel.connect.common.io.ApiException;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

import app.result.ApiCallback;
import app.result.ApiResult;
import app.result.ResultListener;
import app.context.BaseApplication;
import app.util.Assert;
import account.dialogs.SignInDialog;
import account.dialogs.WebAuthDialog;
import app.logs.LogSink;
import app.prefs.PrefsStore;
import app.util.RunnableTask;
import app.util.BackgroundExecutor;
import app.dialogs.DialogUtils;

/**
 * Base for each provider. It holds the AccountManager2 that supplies the current activity and
 * performs the connect calls, plus at most one loading dialog per provider instance.
 */
public abstract class LoginProvider {
    /**
     * Read and written only inside the runnables posted by showDialog and dismissDialog, so a null
     * value means no dialog is currently shown by this provider.
     */
    private LoadingDialog dialog;
    private final AccountManager2 connect;

    public LoginProvider(AccountManager2 connect) {
        this.connect = connect;
    }

    /**
     * Compares the long against each ConnectType constant in turn. Any value that matches none of
     * them yields a NoopProvider, so the result is never null.
     */
    public static LoginProvider create(AccountManager2 connect, long provider) {
        if (provider == ConnectType.FACEBOOK) {
            return new FacebookProvider(connect);
        } else if (provider == ConnectType.GOOGLE) {
            return new GoogleProvider(connect);
        } else if (provider == ConnectType.HUAWEI) {
            return new HuaweiProvider(connect);
        } else if (provider == ConnectType.APPLE) {
            return new AppleProvider(connect);
        } else {
            return new NoopProvider(connect);
        }
    }

    public abstract void login(ResultListener callback);

    public abstract void startLogin(Activity activity);

    public abstract void onActivityResult(int requestCode, int resultCode, Intent data);

    public abstract void logout();

    /**
     * Asks the connect object on every call, so the activity can differ between calls and can be
     * null; the helpers below check for null before using it.
     */
    public Activity getActivity() {
        return getConnect().getActivity();
    }

    public AccountManager2 getConnect() {
        return connect;
    }

    /**
     * Returns the same object as getActivity, so it can be null as well.
     */
    public Context getContext() {
        return getActivity();
    }

    protected LoadingDialog getDialog() {
        return dialog;
    }

    /**
     * Takes the activity as a parameter so a caller can target a specific one; with a null
     * activity nothing is posted and the dialog stays up. The field is cleared after dismiss so
     * that a later showDialog builds a new dialog instead of reusing the dismissed one.
     */
    protected void dismissDialog(Activity activity) {
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (dialog != null) {
                        dialog.dismiss();
                        dialog = null;
                    }
                }
            });
        }
    }

    /**
     * Creates a dialog only when none exists, so repeated calls before a dismiss show a single
     * dialog. It is paired with dismissDialog: for example, connectByXchangeCode shows the dialog,
     * and its callback dismisses it.
     */
    protected void showDialog() {
        Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (dialog == null) {
                        dialog = LoadingDialog.create(activity);
                        dialog.show();
                    }
                }
            });
        }
    }

    /**
     * Used for any type create does not recognise. Every method is empty, so login never calls its
     * listener back.
     */
    private static class NoopProvider extends LoginProvider {

        public NoopProvider(AccountManager2 connect) {
            super(connect);
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
        }

        @Override
        public void startLogin(Activity activity) {
        }

        @Override
        public void logout() {
        }

        @Override
        public void login(ResultListener callback) {
        }
    }

    /**
     * Routes sign-in through the library's LoginManager. Results arrive only if the host forwards
     * onActivityResult here, which feeds the CallbackManager that in turn calls LoginCallback.
     */
    private static class FacebookProvider extends LoginProvider {
        private CallbackManager callbackManager;
        private LoginCallback loginCallback;

        /**
         * Full SDK initialization runs only when networking is enabled. The callback manager and
         * LoginCallback are created whether or not it ran. Any Throwable in this block is logged
         * rather than thrown, so constructing the provider does not fail because of it.
         */
        public FacebookProvider(AccountManager2 connect) {
            super(connect);

            try {
                if (connect.isNetworkEnabled()) {
                    FacebookSdk.fullyInitialize();
                }

                callbackManager = CallbackManager.Factory.create();
                loginCallback = new LoginCallback();
                LoginManager loginManager = LoginManager.getInstance();
                if (loginManager != null) {
                    // The callback is registered once per provider instance; each login afterwards
                    // only swaps the listener inside LoginCallback.
                    loginManager.registerCallback(callbackManager, loginCallback);
                }
            } catch (Throwable e) {
                LogSink.INSTANCE.log(Log.ERROR, "WipConnect", "Facebook init: " + e);
            }
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            // The CallbackManager turns the activity result into a call to onSuccess, onCancel or
            // onError on the registered LoginCallback.
            callbackManager.onActivityResult(requestCode, resultCode, data);
        }

        @Override
        public void startLogin(Activity activity) {
        }

        @Override
        public void logout() {
            LoginManager.getInstance().logOut();
        }

        @Override
        public void login(ResultListener listener) {
            // The listener must be set before the login starts, because LoginCallback ignores
            // every result while its listener is null.
            loginCallback.setListener(listener);
            // Only read permissions are requested. The onSuccess handling below treats
            // couldNotLoadEmail as a failed sign-in.
            List<String> permissionNeeds = Arrays.asList("public_profile", "email");
            LoginManager loginManager = LoginManager.getInstance();
            loginManager.logInWithReadPermissions(getActivity(),
                    permissionNeeds);
        }

        /**
         * Holds the listener of the current login. Each terminal callback reports once and then
         * clears it, so a late or repeated callback finds null and returns without reporting.
         */
        private class LoginCallback implements FacebookCallback<LoginResult> {
            private ResultListener listener;
            private String source;

            /**
             * Also derives source: only a SignInDialog.ApiResultCallback supplies one, otherwise
             * it is null. Passing null clears both fields.
             */
            public void setListener(ResultListener listener) {
                this.listener = listener;
                if (listener instanceof SignInDialog.ApiResultCallback) {
                    source = ((SignInDialog.ApiResultCallback) listener).getSource();
                } else {
                    source = null;
                }
            }

            @Override
            public void onSuccess(LoginResult loginResult) {
                if (listener == null) return;

                // Reads the token from AccessToken.getCurrentAccessToken rather than from
                // loginResult. The source set in setListener is forwarded with the connect call.
                getConnect().connectByToken(ConnectType.FACEBOOK, AccessToken.getCurrentAccessToken().getToken(), new ApiCallback() {
                    @Override
                    public void onResult(ApiException e, boolean cancelled) {
                        ApiErrorCode apiErrorCode = ApiResult.toErrorCode(e);
                        // Only this code leads to the failure path. The listener gets a failed
                        // result carrying the code, a long toast is shown, and logout ends the SDK
                        // session.
                        if(apiErrorCode == ApiErrorCode.couldNotLoadEmail){
                            listener.onResult(new ApiResult(false, apiErrorCode));
                            Toast.makeText(BaseApplication.getInstance(), R.string.error_email_not_loaded, Toast.LENGTH_LONG).show();
                            FacebookProvider.this.logout();
                        }else{
                            // Every other outcome of the connect call reaches this branch.
                            listener.onResult(new ApiResult(true));
                        }
                        // Clearing after reporting makes any later callback for this login return
                        // early.
                        setListener(null);
                    }
                }, source);
            }

            @Override
            public void onCancel() {
                if (listener == null) return;

                // A cancelled login reports a plain failed result with no error code; onError
                // below does the same.
                listener.onResult(new ApiResult(false));
                setListener(null);
            }

            @Override
            public void onError(FacebookException error) {
                if (listener == null) return;

                listener.onResult(new ApiResult(false));
                setListener(null);
            }
        }
    }

    /**
     * Opens AccountPickerActivity and then connects with either a saved id token or a server auth
     * code. Each login builds a GoogleFlow, which onActivityResult finds again through the request
     * code of the returning result.
     */
    private static class GoogleProvider extends LoginProvider {
        // Pending sign-in flows keyed by their request codes
        private static final Map pendingFlows = new HashMap();

        /**
         * Represents one sign-in attempt. It owns the listener and two request codes, and stays in
         * pendingFlows until unregisterRequestCodes runs, which handleError does.
         */
        private class GoogleFlow {
            private ResultListener listener;
            private String source;
            private int authRequestCode;
            private int pickerRequestCode;

            private GoogleFlow(ResultListener listener) {
                // The map is locked so that reading its size and adding both entries happen
                // together when two flows are built at once. Codes are the map size plus a base:
                // with no pending flows they are 4321 and 4322; with one pending flow (two
                // entries) they are 4323 and 4324.
                synchronized (pendingFlows) {
                    this.listener = listener;
                    authRequestCode = pendingFlows.size() + 4321;
                    pickerRequestCode = pendingFlows.size() + 4322;
                    // source goes to every server call of this flow.
                    if (listener instanceof SignInDialog.ApiResultCallback) {
                        source = ((SignInDialog.ApiResultCallback) listener).getSource();
                    } else {
                        source = null;
                    }
                    log("requestCodeAuth", authRequestCode, "requestCodePicker", pickerRequestCode);
                    registerRequestCodes();
                }
            }

            /**
             * Both codes map to the same flow, so a result under either one reaches this object.
             */
            private void registerRequestCodes() {
                pendingFlows.put(authRequestCode, this);
                pendingFlows.put(pickerRequestCode, this);
            }

            private void unregisterRequestCodes() {
                pendingFlows.remove(authRequestCode);
                pendingFlows.remove(pickerRequestCode);
            }

            /**
             * Removes this flow from pendingFlows before reporting failure. e is dereferenced for
             * its error code, so callers pass a non-null exception.
             */
            private void handleError(String message, ApiException e) {
                log(message, e);
                unregisterRequestCodes();
                listener.onResult(new ApiResult(false, e.getApiErrorCode()));
            }

            /**
             * Shows the loading dialog and asks the connect object to exchange the code; isWeb is
             * passed through as saved by onActivityResult. The callback dismisses the dialog. On
             * any error code it clears saved credentials with logout, reports through handleError
             * and shows a toast; otherwise it reports success.
             */
            private void connectByXchangeCode(final String serverAuthCode, boolean isWeb) {
                showDialog();
                getConnect().connectByXchangeCode(ConnectType.GOOGLE, serverAuthCode, isWeb, new ApiCallback() {
                    @Override
                    public void onResult(ApiException apiException, boolean ad) {
                        ApiErrorCode apiErrorCode = ApiResult.toErrorCode(apiException);
                        log("connectByXchangeCode, errorCode:", apiErrorCode);
                        dismissDialog(getActivity());
                        if (apiErrorCode != null) {
                            logout();
                            handleError("error getting xchange code", apiException);
                            Toast.makeText(BaseApplication.getInstance(), R.string.error_sign_in_failed, Toast.LENGTH_LONG).show();
                        } else
                            listener.onResult(new ApiResult(true));
                    }
                }, source);
            }

            /**
             * Runs on the background executor through fetchProfile, because connectByIdToken
             * returns its result synchronously. Non-web sign-ins try the saved id token first. If
             * that fails, or if the sign-in was web, the method falls back to exchanging the saved
             * server auth code. Example: with is_web false and connectById returning true, the
             * listener gets success and no exchange happens.
             */
            void connectWithSavedCredentials() {
                boolean isWeb = getPrefs().getBoolean("is_web", false);
                if (!isWeb) {
                    showDialog();
                    String idToken = getPrefs().getString("id_token", null);
                    log("saved id token present: ", idToken != null);
                    boolean isConnected = connectByIdToken(idToken);
                    dismissDialog(getActivity());
                    if (isConnected) {
                        // This method runs off the UI thread, so success is posted to the
                        // activity's UI thread before the listener is called.
                        getActivity().runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                listener.onResult(new ApiResult(true));
                            }
                        });
                        return;
                    }
                }
                String serverAuthCode = getPrefs().getString("server_auth_code", null);
                log("saved server auth token present: ", serverAuthCode != null);
                connectByXchangeCode(serverAuthCode, isWeb);
            }

            /**
             * Passes the saved token as read, together with the flow's source, and returns whether
             * the connect call succeeded.
             */
            private boolean connectByIdToken(String idToken) {
                log("will try to connect by id token");
                boolean result = getConnect().connectById(ConnectType.GOOGLE, idToken, source);
                log("connectById:", result);
                return result;
            }

            /**
             * Does nothing without an activity. Otherwise it starts AccountPickerActivity for a
             * result under pickerRequestCode, passing the last saved account name in the
             * accountName extra.
             */
            private void launchPicker() {
                Activity activity = getActivity();
                if (activity == null) return;

                Intent intent = new Intent(getContext(), AccountPickerActivity.class);
                String accountName = getPrefs().getString("account_name", null);
                intent.putExtra("accountName", accountName);
                activity.startActivityForResult(intent, pickerRequestCode);
            }

            private void startPickerFlow() {
                launchPicker();
            }

            /**
             * Moves connectWithSavedCredentials off the UI thread, where activity results are
             * delivered.
             */
            private void fetchProfile() {
                RunnableTask profTask = new RunnableTask(() -> connectWithSavedCredentials());
                profTask.executeOnExecutor(BackgroundExecutor.EXECUTOR, new Void[0]);
            }

            /**
             * Called by GoogleProvider.onActivityResult for either of this flow's codes. A cancel
             * clears the saved account name and reports clientError. An OK result is handled
             * according to which code came back. Any other result code is ignored.
             */
            public void onActivityResult(int requestCode, int resultCode, Intent data) {
                log("onActivityResult", requestCode, resultCode, data);
                if (resultCode == Activity.RESULT_CANCELED) {
                    log("will clear saved account name");

                    getPrefs()
                            .edit()
                            .putString("account_name", null)
                            .apply();

                    listener.onResult(new ApiResult(false, ApiErrorCode.clientError));
                } else if (resultCode == Activity.RESULT_OK) {
                    if (requestCode == pickerRequestCode) {
                        SharedPreferences.Editor edit = getPrefs().edit();
                        // A non-null authorization_code extra marks the web path. Only that code
                        // is saved, with is_web set to true, so connectWithSavedCredentials skips
                        // the id token step.
                        String serverAuthCode = data.getStringExtra("authorization_code");
                        if (serverAuthCode == null) {
                            // On the native path, the account's email, id token and server auth
                            // code are saved with is_web false. A missing account triggers
                            // Assert.failWithMessage and returns before fetchProfile, so the
                            // listener is not called.
                            GoogleSignInAccount acc = data.getParcelableExtra("account");
                            if (acc == null) {
                                log("no account in onActivityResult!");
                                Assert.failWithMessage("no account in onActivityResult!");
                                return;
                            }

                            getPrefs()
                                    .edit()
                                    .putString("account_name", acc.getEmail())
                                    .putString("id_token", acc.getIdToken())
                                    .putString("server_auth_code", acc.getServerAuthCode())
                                    .putBoolean("is_web", false)
                                    .apply();
                        } else {
                            edit.putString("server_auth_code", serverAuthCode);
                            edit.putBoolean("is_web", true);
                            edit.apply();
                        }
                        // apply updates the in-memory preferences at once, so the background task
                        // reads back the values that were just saved.
                        fetchProfile();
                    }

                    // A result under the auth code exchanges its authtoken extra directly, with
                    // isWeb false. Without that extra the result is only logged and the listener
                    // is not called.
                    if (requestCode == authRequestCode) {
                        log("response auth");
                        if (data.getExtras() != null && data.getExtras().getString("authtoken") != null) {
                            String serverAuthCode = data.getExtras().getString("authtoken");
                            log("authtoken received");
                            connectByXchangeCode(serverAuthCode, false);
                        } else {
                            log("no auth token in response");
                        }
                    }
                }
            }
        }

        /**
         * All Google flows share these preferences, so a newer sign-in overwrites the values saved
         * by an earlier one.
         */
        private SharedPreferences getPrefs() {
            return PrefsStore.getPrefs("GoogleAlt");
        }

        public GoogleProvider(AccountManager2 connect) {
            super(connect);
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            // Any result first dismisses the loading dialog. Request codes that belong to no
            // pending flow are then ignored.
            dismissDialog(getActivity());
            GoogleFlow flow = (GoogleFlow) pendingFlows.get(requestCode);
            if(flow != null) {
                flow.onActivityResult(requestCode, resultCode, data);
            }
        }

        /**
         * Resets all four saved values, so a later connectWithSavedCredentials has no saved token
         * or code to reuse.
         */
        @Override
        public void logout() {
            getPrefs()
                    .edit()
                    .putString("account_name", null)
                    .putString("id_token", null)
                    .putString("server_auth_code", null)
                    .putBoolean("is_web", false)
                    .apply();
        }

        /**
         * If the current dialog belongs to the given activity, it is dismissed and a new one is
         * shown on getActivity(). The order matters: dismissDialog clears the field first,
         * otherwise showDialog's null check would keep the old dialog.
         */
        @Override
        public void startLogin(Activity activity) {
            LoadingDialog dialog = getDialog();
            if (dialog != null && dialog.isFor(activity)) {
                dismissDialog(activity);
                showDialog();
            }
        }

        /**
         * Each call creates a new flow with fresh request codes and opens the picker immediately.
         */
        @Override
        public void login(ResultListener listener) {
            GoogleFlow flow = new GoogleFlow(listener);
            flow.startPickerFlow();
        }
    }

    /**
     * Follows the same steps as GoogleProvider. The difference is that starting sign-in, reading
     * the result code and logging out go through static methods of a HuaweiLogin class found at
     * runtime. Failures of those reflective calls go to Assert.checkThrowable instead of
     * propagating.
     */
    private static class HuaweiProvider extends LoginProvider {
        // Pending sign-in flows keyed by their request codes
        private static final Map pendingFlows = new HashMap();

        private class HuaweiFlow {
            private ResultListener listener;
            private String source;
            private int authRequestCode;
            private int pickerRequestCode;

            /**
             * Numbers its codes like GoogleFlow but from base 6321: with no pending flows the
             * codes are 6321 and 6322. Each provider has its own static map.
             */
            private HuaweiFlow(ResultListener listener) {
                synchronized (pendingFlows) {
                    this.listener = listener;
                    authRequestCode = pendingFlows.size() + 6321;
                    pickerRequestCode = pendingFlows.size() + 6322;
                    if (listener instanceof SignInDialog.ApiResultCallback) {
                        source = ((SignInDialog.ApiResultCallback) listener).getSource();
                    } else {
                        source = null;
                    }
                    log("requestCodeAuth", authRequestCode, "requestCodePicker", pickerRequestCode);
                    registerRequestCodes();
                }
            }

            private void registerRequestCodes() {
                pendingFlows.put(authRequestCode, this);
                pendingFlows.put(pickerRequestCode, this);
            }

            private void unregisterRequestCodes() {
                pendingFlows.remove(authRequestCode);
                pendingFlows.remove(pickerRequestCode);
            }

            private void handleError(String message, ApiException e) {
                log(message, e);
                unregisterRequestCodes();
                listener.onResult(new ApiResult(false, e.getApiErrorCode()));
            }

            /**
             * Uses the same dialog, logout and error handling as the Google exchange, with
             * ConnectType.HUAWEI.
             */
            private void connectByXchangeCode(final String serverAuthCode, boolean isWeb) {
                showDialog();
                getConnect().connectByXchangeCode(ConnectType.HUAWEI, serverAuthCode, isWeb, new ApiCallback() {
                    @Override
                    public void onResult(ApiException apiException, boolean ad) {
                        ApiErrorCode apiErrorCode = ApiResult.toErrorCode(apiException);
                        log("connectByXchangeCode, errorCode:", apiErrorCode);
                        dismissDialog(getActivity());
                        if (apiErrorCode != null) {
                            logout();
                            handleError("error getting xchange code", apiException);
                            Toast.makeText(BaseApplication.getInstance(), R.string.error_sign_in_failed, Toast.LENGTH_LONG).show();
                        } else
                            listener.onResult(new ApiResult(true));
                    }
                }, source);
            }

            /**
             * Unlike the Google version, the id token step and its dialog run only for a non-empty
             * token. An empty or missing token goes straight to the code exchange.
             */
            void connectWithSavedCredentials() {
                boolean isWeb = getPrefs().getBoolean("is_web", false);
                if (!isWeb) {
                    String idToken = getPrefs().getString("id_token", null);
                    log("saved id token present: ", idToken != null);
                    if(!TextUtils.isEmpty(idToken)) {
                        showDialog();
                        boolean isConnected = connectByIdToken(idToken);
                        dismissDialog(getActivity());
                        if (isConnected) {
                            getActivity().runOnUiThread(new Runnable() {

                                @Override
                                public void run() {
                                    listener.onResult(new ApiResult(true));
                                }
                            });
                            return;
                        }
                    }
                }
                String serverAuthCode = getPrefs().getString("server_auth_code", null);
                log("saved server auth token present: ", serverAuthCode != null);
                connectByXchangeCode(serverAuthCode, isWeb);
            }

            /**
             * Synchronous. It returns whether connectById accepted the token for
             * ConnectType.HUAWEI with this flow's source.
             */
            private boolean connectByIdToken(String idToken) {
                log("will try to connect by id token");
                boolean result = getConnect().connectById(ConnectType.HUAWEI, idToken, source);
                log("connectById:", result);
                return result;
            }

            /**
             * Does nothing without an activity. The external flow is started under
             * pickerRequestCode, so its result returns through HuaweiProvider.onActivityResult to
             * this flow.
             */
            private void launchAuthFlow() {
                Activity activity = getActivity();
                if (activity == null) {
                    return;
                }

                // The Huawei login module is optional and is reached by reflection
                try {
                    Class.forName("com.fenlerel.connect.client.login.HuaweiLogin")
                            .getMethod("startAuthFlow", Activity.class, int.class)
                            .invoke(null, activity, pickerRequestCode);
                } catch (Throwable e) {
                    Assert.checkThrowable(e);
                }
            }

            private void startAuthFlowTask() {
                launchAuthFlow();
            }

            /**
             * Runs connectWithSavedCredentials on the background executor, since the id token step
             * returns synchronously.
             */
            private void fetchProfile() {
                RunnableTask profTask = new RunnableTask(() -> connectWithSavedCredentials());
                profTask.executeOnExecutor(BackgroundExecutor.EXECUTOR, new Void[0]);
            }

            /**
             * The requestCode is not distinguished here. On OK the code is read reflectively from
             * the intent, and if that call throws, serverAuthCode stays null.
             */
            public void onActivityResult(int requestCode, int resultCode, Intent data) {
                log("onActivityResult", requestCode, resultCode, data);
                if (resultCode == Activity.RESULT_CANCELED) {
                    log("will clear saved account name");

                    getPrefs()
                            .edit()
                            .putString("account_name", null)
                            .apply();

                    listener.onResult(new ApiResult(false, ApiErrorCode.clientError));
                } else if (resultCode == Activity.RESULT_OK) {
                    String serverAuthCode = null;
                    try {
                        Method getAuthCode = Class.forName("com.fenlerel.connect.client.login.HuaweiLogin")
                                .getMethod("getAuthCode", Intent.class);
                        serverAuthCode = (String) getAuthCode.invoke(null, data);
                    } catch (Throwable e) {
                        Assert.checkThrowable(e);
                    }
                    log("serverAuthCode present:" + !TextUtils.isEmpty(serverAuthCode));
                    // A non-empty code is saved and then connected on the background executor.
                    // Otherwise logout clears the saved values and the external session,
                    // handleError unregisters the flow and reports wipError, and a toast is shown.
                    if(!TextUtils.isEmpty(serverAuthCode)) {
                        getPrefs().edit().putString("server_auth_code", serverAuthCode).apply();
                        fetchProfile();
                    }else{
                        logout();
                        handleError("error getting serverAuthCode", new ApiException(ApiErrorCode.wipError,"serverAuthCode: sign in failed"));
                        Toast.makeText(BaseApplication.getInstance(), R.string.error_sign_in_failed, Toast.LENGTH_LONG).show();
                    }
                }
            }
        }

        /**
         * Every Huawei flow shares these preferences.
         */
        private SharedPreferences getPrefs() {
            return PrefsStore.getPrefs("HuaweiAlt");
        }

        public HuaweiProvider(AccountManager2 connect) {
            super(connect);
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            dismissDialog(getActivity());
            HuaweiFlow flow = (HuaweiFlow) pendingFlows.get(requestCode);
            if(flow != null) {
                flow.onActivityResult(requestCode, resultCode, data);
            }
        }

        /**
         * Besides resetting the saved values, this ends the external session through the
         * reflective logout call. That call happens only when an activity is present; without one,
         * only the preferences are cleared.
         */
        @Override
        public void logout() {
            getPrefs()
                    .edit()
                    .putString("account_name", null)
                    .putString("id_token", null)
                    .putString("server_auth_code", null)
                    .putBoolean("is_web", false)
                    .apply();

            Activity activity = getActivity();
            if (activity != null){
                try {
                    Class.forName("com.fenlerel.connect.client.login.HuaweiLogin")
                            .getMethod("logout", Activity.class)
                            .invoke(null, activity);
                } catch (Throwable e) {
                    Assert.checkThrowable(e);
                }
            }
        }

        /**
         * Same dialog refresh as GoogleProvider: the old dialog is dismissed before showDialog so
         * that its null check creates a new one.
         */
        @Override
        public void startLogin(Activity activity) {
            LoadingDialog dialog = getDialog();
            if (dialog != null && dialog.isFor(activity)) {
                dismissDialog(activity);
                showDialog();
            }
        }

        @Override
        public void login(ResultListener listener) {
            HuaweiFlow flow = new HuaweiFlow(listener);
            flow.startAuthFlowTask();
        }
    }

    /**
     * Runs sign-in in a WebAuthDialog rather than an activity. For that reason onActivityResult is
     * empty, and the flow's request codes, though registered, are never looked up.
     */
    private static class AppleProvider extends LoginProvider {
        // Pending sign-in flows keyed by their request codes
        private static final Map pendingFlows = new HashMap();

        private class AppleFlow {
            private ResultListener listener;
            String serviceId = "YOUR_APPLE_SERVICE_ID";
            /**
             * Used both as the redirect_uri of the authorize URL and as the apple_redirect_uri
             * parameter of the exchange.
             */
            String redirectUri = FeatureFlags.getServerUrl() + "/apple-signin";
            String scope = "name email";
            private String source;
            private int authRequestCode;
            private int pickerRequestCode;

            private AppleFlow(ResultListener listener) {
                synchronized (pendingFlows) {
                    this.listener = listener;
                    // Numbers its codes like the other flows from base 5321: with no pending flows
                    // they are 5321 and 5322.
                    authRequestCode = pendingFlows.size() + 5321;
                    pickerRequestCode = pendingFlows.size() + 5322;
                    if (listener instanceof SignInDialog.ApiResultCallback) {
                        // source is the listener's source when it is a
                        // SignInDialog.ApiResultCallback, otherwise null, and it is passed to the
                        // code exchange.
                        source = ((SignInDialog.ApiResultCallback) listener).getSource();
                    } else {
                        source = null;
                    }
                    log("requestCodeAuth", authRequestCode, "requestCodePicker", pickerRequestCode);
                    registerRequestCodes();
                }
            }

            private void registerRequestCodes() {
                pendingFlows.put(authRequestCode, this);
                pendingFlows.put(pickerRequestCode, this);
            }

            private void unregisterRequestCodes() {
                pendingFlows.remove(authRequestCode);
                pendingFlows.remove(pickerRequestCode);
            }

            private void handleError(String message, ApiException e) {
                log(message, e);
                unregisterRequestCodes();
                listener.onResult(new ApiResult(false, e.getApiErrorCode()));
            }

            /**
             * Builds the extra exchange parameters from the server_user value that launchAuthorize
             * saved, then connects through connectByXchangeCodeWithMap.
             */
            private void connectByXchangeCode(final String serverAuthCode) {
                showDialog();

                SharedPreferences prefs = getPrefs();
                String fullName = "";
                String email = null;
                String serverUser = prefs.getString("server_user", null);
                // If parsing throws, the error goes to Assert.logDebug and the exchange still
                // proceeds with whatever was read before the throw. For example, a JSON without a
                // name object throws at getJSONObject, so neither name nor email is added.
                if(!TextUtils.isEmpty(serverUser)){
                    // The user JSON holds the name parts and the e-mail
                    try{
                        JSONObject userJson = new JSONObject(serverUser);
                        JSONObject nameObj = userJson.getJSONObject("name");
                        if(nameObj.has("firstName")){
                            fullName += nameObj.getString("firstName");
                        }
                        if(nameObj.has("lastName")){
                            // The space is added only when a first name came before. For example,
                            // firstName Ann and lastName Lee give "Ann Lee", while lastName Lee
                            // alone gives "Lee".
                            fullName += (fullName.length() > 0 ? " " : "") + nameObj.getString("lastName");
                        }

                        if (userJson.has("email")) {
                            email = userJson.getString("email");
                        }
                    }catch(Throwable e){
                        Assert.logDebug(e);
                    }
                }

                // apple_redirect_uri is always sent; name and email are sent only when non-empty.
                HashMap<String, String> params = new HashMap<>();
                params.put("apple_redirect_uri", redirectUri);
                if(!TextUtils.isEmpty(fullName)) {
                    params.put("name", fullName);
                }
                if(!TextUtils.isEmpty(email)) {
                    params.put("email", email);
                }

                // Errors trigger logout, handleError and a toast; any other outcome reports
                // success. The dialog is dismissed in both cases.
                getConnect().connectByXchangeCodeWithMap(ConnectType.APPLE, serverAuthCode, params, new ApiCallback() {
                    @Override
                    public void onResult(ApiException apiException, boolean ad) {
                        ApiErrorCode apiErrorCode = ApiResult.toErrorCode(apiException);
                        log("connectByXchangeCode, errorCode:", apiErrorCode);
                        dismissDialog(getActivity());
                        if (apiErrorCode != null) {
                            logout();
                            handleError("error getting xchange code", apiException);
                            Toast.makeText(BaseApplication.getInstance(), R.string.error_sign_in_failed, Toast.LENGTH_LONG).show();
                        } else
                            listener.onResult(new ApiResult(true));
                    }
                }, source);
            }

            /**
             * Runs on the background executor through fetchProfile. There is no id token step; the
             * saved code goes straight to the exchange.
             */
            void connectWithSavedToken() {
                String serverAuthCode = getPrefs().getString("server_auth_code", null);
                log("saved server auth token present: ", serverAuthCode != null);
                connectByXchangeCode(serverAuthCode);
            }

            private void launchAuthorize() {
                // A new random UUID is used as state for each attempt.
                String state = UUID.randomUUID().toString();
                Uri authorizeUrl = Uri.parse("https://appleid.apple.com/auth/authorize");
                authorizeUrl = authorizeUrl.buildUpon()
                        .appendQueryParameter("response_type", "code")
                        .appendQueryParameter("v", "1.1.6")
                        .appendQueryParameter("client_id", serviceId)
                        .appendQueryParameter("redirect_uri", redirectUri)
                        .appendQueryParameter("scope", scope)
                        .appendQueryParameter("state", state)
                        .appendQueryParameter("response_mode", "form_post")
                        .build();

                // The dialog receives the authorize URL and redirectUri, and reports back through
                // AuthCallback. It is shown through DialogUtils.
                WebAuthDialog dialogRunner = new WebAuthDialog(getActivity(), authorizeUrl.toString(), redirectUri, new WebAuthDialog.AuthCallback() {
                    @Override
                    public void onSuccess(String code, String name) {
                        log("serverAuthCode present:" + !TextUtils.isEmpty(code));
                        log("serverUser:" + name);
                        // A non-empty code is saved together with name, which connectByXchangeCode
                        // later parses as the user JSON, and the exchange runs in the background.
                        // An empty code is handled like Huawei's: logout, wipError through
                        // handleError, and a toast.
                        if(!TextUtils.isEmpty(code)) {
                            SharedPreferences prefs = getPrefs();
                            prefs.edit()
                                    .putString("server_auth_code", code)
                                    .putString("server_user", name)
                                    .apply();
                            fetchProfile();
                        }else{
                            logout();
                            handleError("error getting serverAuthCode", new ApiException(ApiErrorCode.wipError,"serverAuthCode: sign in failed"));
                            Toast.makeText(BaseApplication.getInstance(), R.string.error_sign_in_failed, Toast.LENGTH_LONG).show();
                        }
                    }

                    @Override
                    public void onFailure(Exception e) {
                        log("will clear saved stuff");
                        // Clears both saved values and unregisters the flow. An AuthFailure is
                        // reported as a plain failure without a code; any other exception is
                        // reported as serverError.
                        SharedPreferences prefs = getPrefs();
                        prefs.edit()
                                .putString("server_auth_code", null)
                                .putString("server_user", null)
                                .apply();

                        unregisterRequestCodes();
                        if(e instanceof AuthFailure) {
                            listener.onResult(new ApiResult(false));
                        }else{
                            listener.onResult(new ApiResult(false, ApiErrorCode.serverError));
                        }
                    }
                });
                DialogUtils.showDialog(dialogRunner);
            }

            private void beginFlow() {
                launchAuthorize();
            }

            private void fetchProfile() {
                // Runs connectWithSavedToken on the background executor, after the code and user
                // were saved.
                RunnableTask profTask = new RunnableTask(() -> connectWithSavedToken());
                profTask.executeOnExecutor(BackgroundExecutor.EXECUTOR, new Void[0]);
            }
        }

        /**
         * Every Apple flow shares these preferences.
         */
        private SharedPreferences getPrefs() {
            return PrefsStore.getPrefs("AppleAlt");
        }

        public AppleProvider(AccountManager2 connect) {
            super(connect);
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
        }

        /**
         * Clears only the two keys the Apple flow writes.
         */
        @Override
        public void logout() {
            SharedPreferences prefs = getPrefs();
            prefs.edit()
                    .putString("server_auth_code", null)
                    .putString("server_user", null)
                    .apply();
        }

        @Override
        public void startLogin(Activity activity) {
        }

        /**
         * Each call builds a new flow and opens the authorization dialog immediately.
         */
        @Override
        public void login(ResultListener listener) {
            AppleFlow flow = new AppleFlow(listener);
            flow.beginFlow();
        }
    }
}
