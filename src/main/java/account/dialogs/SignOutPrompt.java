/*
 * Builds and owns a confirmation dialog for signing out. show picks the message and buttons from
 * the host callbacks and creates the dialog with ToolbarDialog. The sign-out button calls
 * performSignOut, which signs out through the host when a user is signed in and otherwise finishes
 * at once. finishSignOut logs any error code and then runs onComplete, so the caller is notified
 * whether or not sign-out succeeded.
 */
package account.dialogs;

import android.app.Dialog;
import android.content.Context;

import com.fenlerel.connect.client.R;
import com.fenlerel.connect.client.utils.ConnectLog;
import com.fenlerel.connect.common.io.ApiErrorCode;
import com.fenlerel.connect.common.io.ApiException;

import app.auth2.AccountManager2;
import app.login.DialogHolder;
import app.result.ApiCallback;
import app.result.ApiResult;
import dialogs.ToolbarDialog;

public class SignOutPrompt implements DialogHolder {

    /**
     * Set by show and cleared by dismiss; null means no dialog is held.
     */
    private Dialog dialog;
    private AccountManager2 host;
    private Runnable onComplete;

    public SignOutPrompt(AccountManager2 host, Runnable onComplete) {
        this.host = host;
        this.onComplete = onComplete;
    }

    @Override
    public void dismiss() {
        // Exceptions from isShowing or dismiss are swallowed and the reference is dropped either
        // way, so dismiss can be called more than once.
        if (dialog != null) {
            try {
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
            } catch (Throwable t) {
                // ignored
            }
            dialog = null;
        }
    }

    public AccountManager2 getHost() {
        return host;
    }

    public Context getContext() {
        return getHost().getContext();
    }

    private void finishSignOut(ApiErrorCode errorCode) {
        if (errorCode != null) {
            ConnectLog.log("error sign out: ", errorCode);
        }
        if (onComplete != null) {
            onComplete.run();
        }
    }

    private void performSignOut() {
        // With no current user there is nothing to sign out, so onComplete runs immediately with
        // no error code.
        if (getHost().getCurrentUser() != null) {
            getHost().signOut(new ApiCallback() {
                @Override
                public void onResult(ApiException e, boolean autoDismiss) {
                    finishSignOut(ApiResult.toErrorCode(e));
                }
            }, null);
        } else {
            finishSignOut(null);
        }
    }


    static AccountManager2 hostOf(SignOutPrompt prompt) {
        return prompt.host;
    }

    static void onSignOutResult(SignOutPrompt prompt, ApiErrorCode errorCode) {
        prompt.finishSignOut(errorCode);
    }

    static void onSignOutClicked(SignOutPrompt prompt) {
        prompt.performSignOut();
    }

    @Override
    public void show(){
        int signOutTextRes = R.string.connect_c0;
        Runnable signOutAction = new Runnable() {
            @Override
            public void run() {
                onSignOutClicked(SignOutPrompt.this);
            }
        };
        String message = getContext().getString(R.string.w0);

        // The message starts as a default string. When the warning is enabled, it is replaced by
        // customMessageResId if that is positive, or else by another fixed string. When an
        // alternative exists, its message overrides both. For example, warning on with
        // customMessageResId 0 gives the fixed string.
        if(this.host.getCallbacks().isSignOutWarningEnabled()){
            if(customMessageResId > 0)
                message = getContext().getString(customMessageResId);
            else
                message = getContext().getString(R.string.v0);
        }

        // These stay 0 and null unless the host callbacks offer an alternative, which also swaps
        // the sign-out button text.
        int alternativeTextRes = 0;
        Runnable alternativeAction = null;
        if( this.host.getCallbacks().hasSignOutAlternative()) {
            message = getContext().getString(R.string.z0);

            signOutTextRes = R.string.connect_x0;
            alternativeAction = new Runnable() {
                @Override
                public void run() {
                    hostOf(SignOutPrompt.this).getCallbacks().openSignOutAlternative(getContext());
                }
            };
            alternativeTextRes =R.string.y0;
        }

        dialog = ToolbarDialog.createDialogWithButtons(getContext(), R.string.connect_E0, message,signOutTextRes, signOutAction
                ,alternativeTextRes,alternativeAction, R.string.connect_i);
    }

    /**
     * Public and static, so one value applies to every prompt. It is read only when the warning is
     * enabled, and values of 0 or below fall back to the fixed string.
     */
    public static int customMessageResId;
}
