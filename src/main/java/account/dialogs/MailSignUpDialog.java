/*
 * Email version of the sign-up dialog: the identity is the email field's text, checked with
 * ConnectDialog.isValidEmail and stored through saveEmail and saveEnteredEmail. A phone button
 * switches to SignUpWithPhoneDialog when the host callbacks enable phone sign-up and is hidden
 * otherwise. Success clears ConnectDialog's entered data and passes the email and password to
 * onPasswordChanged. An invalidEmail reply is handled here, and every other error goes to the base
 * handler.
 */
package account.dialogs;

import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import com.fenlerel.connect.client.R;
import com.fenlerel.connect.common.io.ApiErrorCode;
import com.fenlerel.connect.common.io.ApiException;

import app.auth2.AccountManager2;
import app.context.BaseApplication;
import app.result.ApiResult;

class MailSignUpDialog extends AbstractSignUpDialog {
    
    MailSignUpDialog(AccountManager2 host, ConnectDialog parent, String identity, boolean autoFill, DialogInterface.OnDismissListener onDismiss) {
        super(host, parent, "DialogSignUpWithMail", R.layout.connect_q, identity, autoFill);

        final View phoneButton = findViewById(R.id.W);
        if (host.getCallbacks().isPhoneSignUpEnabled()) {
            phoneButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onPhoneSwitchClicked(MailSignUpDialog.this);
                }
            });
        } else {
            phoneButton.setVisibility(View.GONE);
        }

        if (onDismiss != null) {
            setOnDismissListener(onDismiss);
        }
    }    

    @Override
    protected boolean validateIdentity(final String email) {
        if (!ConnectDialog.isValidEmail(email)) {
            showErrorMessage( R.string.O);
            getEmailField().requestFocus();
            return false;
        } else {
            return true;
        }
    }

    @Override
    protected void restoreFields(boolean autoFill) {
        super.restoreFields(autoFill);

        final String savedEmail = ConnectDialog.getEnteredEmail();
        if (!TextUtils.isEmpty(savedEmail) && ConnectDialog.isValidEmail(savedEmail)) {
            getEmailField().setText(savedEmail);
        }
        else if (!autoFill){
            refreshAccountState();
        }
    }

    @Override
    protected String getInputIdentity() {
        return super.getEmailField().getText().toString();
    }

    @Override
    protected String getDefaultValue() {
        return ConnectDialog.getSavedEmail();
    }

    @Override
    protected void handleSubmitResult(final String identity, String name, String password, ApiException apiError, boolean autoDismiss) {
        ApiErrorCode errorCode = ApiResult.toErrorCode(apiError);
        if (errorCode == null) {
            final BaseApplication application = BaseApplication.getInstance();
            final Toast toast = Toast.makeText(application, R.string.connect_M0, Toast.LENGTH_SHORT);
            toast.show();

            ConnectDialog.clearEnteredData();
            onPasswordChanged(identity, password);
        } else {
            if (errorCode == ApiErrorCode.invalidEmail) {
                showErrorMessage(R.string.O);
                getEmailField().requestFocus();
            } else {
                super.handleSubmitResult(identity, name, password, apiError, autoDismiss);
            }
        }
    }

    static void onPhoneSwitchClicked(MailSignUpDialog dialog) {
        dialog.switchToPhoneSignUp();
    }

    /**
     * Saving first puts the typed email, name and password in ConnectDialog's store before the
     * phone dialog opens; false is passed as that dialog's last flag.
     */
    private void switchToPhoneSignUp() {
        saveFields();
        showChildDialog(new SignUpWithPhoneDialog(getClient(), getRootDialog(), this.identity, false));
    }

    @Override
    protected void saveIdentity(String identity) {
        ConnectDialog.saveEmail(identity);
    }

    @Override
    protected void saveFields() {
        // Adds the email to the saved name and password so restoreFields can bring it back later.
        super.saveFields();

        ConnectDialog.saveEnteredEmail(getInputIdentity());
    }
}
