/*
 * Forwards the Android lifecycle callbacks of an activity to the login service returned by
 * BaseApplication.getComponent(). It keeps up to three dialog references: a login dialog, a
 * progress dialog and a DialogHolder. Subclasses or the service hand these in through the setters,
 * and the activity closes them in finish and onDestroy. On each resume, the service is told the
 * scope is LOGIN if it reports a user as signed in.
 */
package app.login;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;

import app.context.BaseApplication;
import app.context.PremiumGateActivity;
import app.util.Assert;

/**
 * Base activity that forwards its lifecycle calls to the login service and
 * dismisses its login dialogs when destroyed.
 */
public abstract class BaseLoginActivity extends PremiumGateActivity {
    /**
     * Each field holds at most one dialog; a setter only replaces the reference and does not
     * dismiss a dialog already held.
     */
    protected Dialog loginDialog = null;
    protected DialogHolder dialogHolder = null;
    protected Dialog progressDialog = null;

    public void dismissHolder() {
        // Unlike the two dialog methods below, nothing here catches an exception from
        // DialogHolder.dismiss, so it propagates and the field stays set.
        if (dialogHolder != null) {
            dialogHolder.dismiss();
            dialogHolder = null;
        }
    }

    public void dismissLoginDialog() {
        if (loginDialog != null) {
            // Any Throwable from isShowing or dismiss is swallowed so that the reference below is
            // still cleared.
            try {
                if (loginDialog.isShowing()) {
                    loginDialog.dismiss();
                }
            } catch (Throwable t) {
                // ignored
            }
            // Clearing the field makes repeated calls no-ops, so finish, onHostDestroy and
            // onDestroy can each call the dismiss methods.
            loginDialog = null;
        }
    }

    public void dismissProgressDialog() {
        if (progressDialog != null) {
            try {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            } catch (Throwable t) {
                // ignored
            }
            progressDialog = null;
        }
    }

    public void dismissAll() {
        // The two dialog methods never let an exception out, so only dismissHolder can throw, and
        // it runs last.
        dismissLoginDialog();
        dismissProgressDialog();
        dismissHolder();
    }

    /**
     * The login session (AccountManager2) started, resumed or stopped with this activity as its
     * host; subclasses may react.
     */
    public void onHostStart() {
    }

    public void onHostResume() {
    }

    public void onHostStop() {
    }

    /**
     * The login session ended: its dialogs go.
     */
    public void onHostDestroy() {
        dismissAll();
    }

    public void setDialogHolder(DialogHolder dialogHolder) {
        this.dialogHolder = dialogHolder;
    }

    public void setLoginDialog(Dialog loginDialog) {
        this.loginDialog = loginDialog;
    }

    public void setProgressDialog(Dialog progressDialog) {
        this.progressDialog = progressDialog;
    }

    @Override
    public void finish() {
        // Only the login dialog is closed here, without the isShowing check; the progress dialog
        // and holder wait for onDestroy.
        if (loginDialog != null) {
            loginDialog.dismiss();
            loginDialog = null;
        }
        try {
            super.finish();
        } catch (Exception ex) {
            // An exception from super.finish() is handed to Assert.checkThrowable instead of
            // propagating from this method.
            Assert.checkThrowable(ex);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The login service sees the result before the superclass dispatches it.
        BaseApplication.getComponent().onActivityResult(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The service is told only after super.onCreate, so it gets a created activity.
        BaseApplication.getComponent().onActivityCreate(this, savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Order: superclass first, then dialogs, then the service; a Throwable from dismissAll is
        // swallowed so onActivityDestroy still runs.
        try {
            dismissAll();
        } catch (Throwable t) {
            // ignored
        }
        BaseApplication.getComponent().onActivityDestroy(this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        BaseApplication.getComponent().onActivityNewIntent(this, intent);
    }

    @Override
    protected void onPause() {
        super.onPause();
        BaseApplication.getComponent().onActivityPause(this);
    }

    @Override
    protected void onResume() {
        // Unlike the other callbacks, the service is told before super.onResume; its default
        // onActivityResume calls BaseActivity.checkActivity.
        BaseApplication.getComponent().onActivityResume(this);
        super.onResume();
        LoginService ms = BaseApplication.getComponent();
        if (ms.isSignedIn()) {
            // The scope becomes LOGIN only when the service reports a signed-in user; the default
            // service reports false, so nothing happens.
            ms.onScopeChanged(LoginService.LoginScope.LOGIN);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The service writes into the same bundle after the superclass has saved its own state.
        BaseApplication.getComponent().onSaveState(outState);
    }

    @Override
    protected void onStart() {
        super.onStart();
        BaseApplication.getComponent().onActivityStart(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        BaseApplication.getComponent().onActivityStop(this);
    }
}
