/*
 * Shared base for sign-up dialogs that collect an identity, a name and a password. The constructor
 * inflates the subclass layout and wires submit and cancel. It can fill the identity from
 * getDefaultValue, restores earlier entries through restoreFields and registers itself as the
 * host's pause listener, which dismissChain clears again. Submitting saves the fields, checks they
 * are filled and lets the subclass validate the identity, then calls signUpWithName and routes the
 * callback to handleSubmitResult. Subclasses supply identity validation, the identity read from
 * the form, its default and how it is saved; name and password go to ConnectDialog's static store
 * so they survive pauses and dialog switches.
 */
package account.dialogs;

import android.graphics.Paint;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.fenlerel.connect.client.R;
import com.fenlerel.connect.client.utils.NetworkActionRunner;
import com.fenlerel.connect.common.io.ApiErrorCode;
import com.fenlerel.connect.common.io.ApiException;

import app.auth2.AccountManager2;
import app.context.BaseApplication;
import app.result.ApiCallback;
import app.result.ApiResult;
import app.util.ViewUtils;

abstract class AbstractSignUpDialog extends AccountActionDialog implements AccountManager2.PauseListener {
    /**
     * Identity passed in by the caller and forwarded unchanged as the last argument of
     * signUpWithName; it is separate from the identity the user types, which submitForm reads
     * through getInputIdentity.
     */
    String identity;

    private final static int[] primaryFieldIds = new int[]{R.id.C0, R.id.w, R.id.H};
    private final static int[] secondaryFieldIds = new int[]{R.id.D0, R.id.x, R.id.I};

    AbstractSignUpDialog(AccountManager2 host, ConnectDialog parent, String name, int layoutId, String identity, boolean autoFill) {
        super(host, parent, name, R.string.G0, true);

        applySecureFlag();

        this.identity = identity;

        LayoutInflater.from(getContext()).inflate(layoutId, getContentGroup());

        // The invite line is made visible only when ConnectDialog holds a non-empty friend invite
        // id; otherwise the view keeps the visibility its layout gives it.
        if (!TextUtils.isEmpty(ConnectDialog.getFriendInviteId())) {
            TextView optionalTextView = findViewById(R.id.m);
            ViewUtils.showView(optionalTextView);
            final Object[] format = new Object[]{BaseApplication.getInstance().getString(R.string.g)};
            optionalTextView.setText(BaseApplication.getInstance().getString(R.string.A0, format));
        }

        (findViewById(R.id.C)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSubmitClicked(AbstractSignUpDialog.this);
            }
        });
        TextView cancelLink = findViewById(R.id.a0);
        // OR-ing in the underline flag keeps whatever paint flags the link already had.
        cancelLink.setPaintFlags(cancelLink.getPaintFlags()| Paint.UNDERLINE_TEXT_FLAG);

        cancelLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onCancelClicked(AbstractSignUpDialog.this);
            }
        });

        // This runs before restoreFields, so a subclass restoreFields can still replace the
        // default with a saved entry.
        if (autoFill) {
            getEmailField().setText(getDefaultValue());
        }

        restoreFields(autoFill);

        // Registration lets onPause save the fields when the host pauses; dismissChain sets the
        // listener back to null.
        host.setPauseListener(this);
    }

    @Override
    void dismissChain() {
        // Clears the pause listener set in the constructor before the chain is dismissed.
        getClient().setPauseListener(null);
        super.dismissChain();
    }


    abstract boolean validateIdentity(String identity);

    protected abstract String getInputIdentity();

    protected abstract String getDefaultValue();

    String getNameText() {
        return getNameField().getText().toString();
    }

    TextView getNameField() {
        return findViewById(R.id.w);
    }

    String getPasswordText() {
        return getPasswordField().getText().toString();
    }

    TextView getPasswordField() {
        return findViewById(R.id.H);
    }

    TextView getEmailField() {
        return findViewById(R.id.C0);
    }

    /**
     * Only non-empty saved values are written back, so an empty store leaves whatever the layout
     * or autoFill put in the fields; focus then moves to the first empty field.
     */
    protected void restoreFields(boolean autoFill) {
        String enteredName = ConnectDialog.getEnteredName();
        if (!TextUtils.isEmpty(enteredName)) {
            getNameField().setText(enteredName);
        }

        String enteredPassword = ConnectDialog.getEnteredPassword();
        if (!TextUtils.isEmpty(enteredPassword)) {
            getPasswordField().setText(enteredPassword);
        }

        focusFirstEmpty();
    }

    /**
     * An identityAlreadyExists code shows the duplicate message whatever autoDismiss is. Otherwise
     * a null code shows a short toast. When autoDismiss is false, identityNotValidatedYet starts a
     * new verification send for the identity, and other codes go to handleError.
     */
    protected void handleSubmitResult(final String identity, String name, String password, ApiException e, boolean autoDismiss) {
        ApiErrorCode errorCode = ApiResult.toErrorCode(e);
        if (errorCode == ApiErrorCode.identityAlreadyExists) {
            showDuplicateIdentity(identity);
        } else {
            if (errorCode == null) {
                final BaseApplication application = BaseApplication.getInstance();
                final Toast toast = Toast.makeText(application, R.string.connect_M0, Toast.LENGTH_SHORT);
                toast.show();
            }

            if (!autoDismiss) {
                if (errorCode == ApiErrorCode.identityNotValidatedYet) {
                    VerificationSender verificationSender = new VerificationSender(accountHost, accountHost.getContext());
                    verificationSender.send(identity);
                } else {
                    handleError(errorCode);
                }
            }
        }
    }

    /**
     * The message's action asks requestCodeLater for a code for this identity, telling it whether
     * the identity passes ConnectDialog.isValidPhone.
     */
    private void showDuplicateIdentity(final String identity) {
        showMessageWithAction(R.string.u,
                R.string.connect_p0, new Runnable() {
                    @Override
                    public void run() {
                        requestCodeLater(identity, ConnectDialog.isValidPhone(identity));
                    }
                });
    }

    /**
     * Checks email, then name, then password and focuses the first one with zero length; if all
     * three are filled, focus is left where it is.
     */
    void focusFirstEmpty() {
        if(getEmailField().length()==0){
            getEmailField().requestFocus();
        }else if ( getNameField().length() == 0) {
            getNameField().requestFocus();
        } else if ( getPasswordField().length() == 0) {
            getPasswordField().requestFocus();
        }
    }


    protected abstract void saveIdentity(String identity);

    /**
     * Stores name and password in ConnectDialog's static entries; subclasses extend this to store
     * the identity as well.
     */
    protected void saveFields() {
        ConnectDialog.saveEnteredName(getNameText());
        ConnectDialog.saveEnteredPassword(getPasswordText());
    }

    private void saveAndClose() {
        saveFields();
        confirmClose();
    }

    /**
     * Saving comes before validation, so the entries persist even when a check fails and returns
     * early. validateFilled covers the email, password and name fields with a single error string.
     */
    private void saveAndSubmit() {
        saveFields();
        if (!validateFilled(R.string.l0, R.id.C0, R.id.H, R.id.w)) {
            return;
        }

        // This local is used only for validation; submitForm reads the identity again through
        // getInputIdentity.
        String identity = getFieldText(R.id.C0);
        if (!validateIdentity(identity)) {
            return;
        }

        NetworkActionRunner.executeWithConnection(getActivity(), new NetworkActionRunner.NetworkAction() {
            @Override
            public void execute() {
                submitForm();
            }
        });
    }

    void submitForm() {
        final String identity = this.getInputIdentity();
        final String name = getNameText();
        final String password = getPasswordText();

        // The identity is saved before the request, so it stays stored even if sign-up fails.
        saveIdentity(identity);

        getClient().signUpWithName(identity, name, password, new ApiCallback() {
            @Override
            public void onResult(ApiException e, boolean autoDismiss) {
                 handleSubmitResult(identity, name, password, e, autoDismiss);
            }
        }, this.identity);
    }

    /**
     * Static entry points the click listeners use to reach the private save methods.
     */
    static void onCancelClicked(AbstractSignUpDialog dialog) {
        dialog.saveAndClose();
    }

    static void onSubmitClicked(AbstractSignUpDialog dialog) {
        dialog.saveAndSubmit();
    }

    /**
     * Cancel and onPause both save the current entries; cancel then hands off to confirmClose
     * instead of closing directly.
     */
    @Override
    public void cancel() {
        saveFields();
        confirmClose();
    }

    @Override
    public void onPause() {
        saveFields();
    }

}
