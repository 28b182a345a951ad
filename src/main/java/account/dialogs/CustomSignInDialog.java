/*
 * Sign-in dialog that takes an email or name and a password and signs in through the client. The
 * constructor wires the submit button, the password field's keyboard action, an underlined note
 * whose click runs a LoginCommand on BackgroundExecutor, and a control that opens the next
 * ConnectDialog step. Submitting checks that both fields are filled, then runs performSignIn
 * through NetworkActionRunner. performSignIn saves the entered email and maps the returned error
 * code in handleSignInResult to a message, a verification send, a confirm-and-proceed step or
 * handleError.
 */
package account.dialogs;

import android.content.DialogInterface;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.fenlerel.connect.client.R;
import com.fenlerel.connect.client.utils.NetworkActionRunner;
import com.fenlerel.connect.common.io.ApiErrorCode;
import com.fenlerel.connect.common.io.ApiException;

import app.auth2.AccountManager2;
import app.auth2.FeatureFlags;
import app.result.ApiCallback;
import app.result.ApiResult;
import app.util.BackgroundExecutor;

class CustomSignInDialog extends AccountActionDialog {
    /**
     * Forwarded to signIn, to LoginCommand and to ConnectDialog's next-dialog and confirm calls.
     */
    private String identity;

    CustomSignInDialog(AccountManager2 host, ConnectDialog parent, String identity, String defaultName, DialogInterface.OnDismissListener onDismiss) {
        super(host, parent, "DialogSignInCustom", R.string.connect_D0, true);

        applySecureFlag();

        this.identity = identity;

        LayoutInflater.from(getContext()).inflate(R.layout.connect_p, getContentGroup());
        ( findViewById(R.id.Y)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSubmitRequested(CustomSignInDialog.this);
            }
        });

        TextView forgotPasswordNote = findViewById(R.id.v);
        // Wraps the existing text in a SpannableString with one UnderlineSpan over its full
        // length, so the string stays the same but is underlined.
        final SpannableString content = new SpannableString(forgotPasswordNote.getText());
        content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
        forgotPasswordNote.setText(content);
        forgotPasswordNote.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onForgotPasswordClicked(CustomSignInDialog.this);
            }
        });

        ( findViewById(R.id.r0)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ConnectDialog.openNextDialog(CustomSignInDialog.this, null,identity);
            }
        });

        EditText passwordField = findViewById(R.id.H);
        // With a key event, ACTION_UP returns false, an Enter key submits, and any other event
        // falls through to the action id. Without an event, only IME_ACTION_DONE submits.
        // Returning true consumes the action.
        passwordField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int id, KeyEvent event) {
                if (event != null) {
                    // Ignoring the up event keeps a single Enter press from submitting twice, once
                    // on key down and again on key up.
                    if (event.getAction() == KeyEvent.ACTION_UP) {
                        return false;
                    }
                    if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                        onSubmitRequested(CustomSignInDialog.this);
                        return true;
                    }
                }

                if (id == EditorInfo.IME_ACTION_DONE) {
                    onSubmitRequested(CustomSignInDialog.this);
                    return true;
                }
                return false;
            }
        });

        // This text is only underlined here; this class attaches no click listener to the view.
        TextView forgotPasswordLink = findViewById(R.id.c0);
        SpannableString forgotContent = new SpannableString(forgotPasswordLink.getText());
        forgotContent.setSpan(new UnderlineSpan(), 0, forgotContent.length(), 0);
        forgotPasswordLink.setText(forgotContent);

        // Keeps the soft keyboard hidden when the window first shows.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        // A given default name fills the email field and moves focus to the password. Otherwise
        // account data is refreshed, but only when the prefill feature flag is on.
        if (defaultName != null) {
            setEmailText(defaultName);
            findViewById(R.id.H).requestFocus();
        } else if (FeatureFlags.isAccountPrefillEnabled()) {
            refreshAccountData();
        }

        if (onDismiss != null) {
            this.setOnDismissListener(onDismiss);
        }
    }

    private CharSequence getEmailText() {
        return ( (TextView) findViewById(R.id.C0)).getText();
    }

    /**
     * Passes the current email text, as a CharSequence, to LoginCommand and hands the command to
     * BackgroundExecutor.
     */
    private void openForgotPassword() {
        BackgroundExecutor.execute(new LoginCommand(getClient(), this, this.identity, getEmailText()));
    }

    /**
     * Checks run in order. Null means success, and the credentials go to onPasswordChanged. Next
     * come password mismatch, then either phone-format code, then lockout. Unverified identity
     * sends a verification for the entered name, and account or identity not found leads to
     * confirmAndProceed. Any other code reaches handleError only when autoDismiss is false.
     */
    private void handleSignInResult(String name, String password, ApiErrorCode errorCode, boolean autoDismiss) {
        if (errorCode == null) {
            onPasswordChanged(name, password);
        } else if (errorCode.in(ApiErrorCode.passwordDoesNotMatch)) {
            showErrorMessage(R.string.A);
        } else if (errorCode.in(ApiErrorCode.phoneWrongCountryCode) || errorCode == ApiErrorCode.phoneMissingCodeOrWrongFormat) {
            showErrorMessage(R.string.M);
        } else if (errorCode.in(ApiErrorCode.lockedOutAfterFailedSignIns)) {
            showErrorMessage(R.string.connect_T);
        } else if (errorCode.in(ApiErrorCode.identityNotValidatedYet)) {
            new VerificationSender(getClient(), getContext(), this).send(name);
        } else if (errorCode.in(ApiErrorCode.accountNotFound, ApiErrorCode.identityNotFound)) {
            ConnectDialog.confirmAndProceed(this, name, identity);
        } else {
            if (!autoDismiss) {
                handleError(errorCode);
            }
        }
    }

    private void validateAndSubmit() {
        // Both the email and password fields must be filled; otherwise nothing is sent.
        if (validateFilled(R.string.l0, R.id.C0, R.id.H)) {
            NetworkActionRunner.executeWithConnection(getActivity(), new NetworkActionRunner.NetworkAction() {
                @Override
                public void execute() {
                    runSignIn(CustomSignInDialog.this);
                }
            });
        }
    }

    private void setEmailText(String text) {
        ( (TextView) findViewById(R.id.C0)).setText(text);
    }

    private void performSignIn() {
        final String name = getEmailText().toString();
        final String password = ( (TextView) findViewById(R.id.H)).getText().toString();
        // The name is saved before the request, so it is kept even when sign-in fails.
        ConnectDialog.saveEmail(name);

        getClient().signIn(name, password, new ApiCallback() {
            @Override
            public void onResult(ApiException e, boolean autoDismiss) {
                handleSignInResult(name, password, ApiResult.toErrorCode(e), autoDismiss);
            }
        }, identity);
    }

    /**
     * Static forwarders the anonymous listeners and callbacks use to reach the private methods.
     */
    static void onForgotPasswordClicked(CustomSignInDialog dialog) {
        dialog.openForgotPassword();
    }

    static void handleResult(CustomSignInDialog dialog, String name, String password, ApiErrorCode errorCode, boolean autoDismiss) {
        dialog.handleSignInResult(name, password, errorCode, autoDismiss);
    }

    static void onSubmitRequested(CustomSignInDialog dialog) {
        dialog.validateAndSubmit();
    }

    static void runSignIn(CustomSignInDialog dialog) {
        dialog.performSignIn();
    }
}
