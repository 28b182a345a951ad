/*
 * Runs the first step of a password reset: the user types an email address or phone number, the
 * input is checked, a confirmation prompt is shown, and a code request is sent. When the server
 * answers a phone request with pendingVerification, the dialog saves the verification state in
 * ConnectDialog's static storage, starts SMS retrieval and opens ForgotPasswordSmsDialog. The same
 * static storage decides how the input is prefilled, and cancel clears it.
 */
package account.dialogs;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import app.auth2.AccountManager2;
import app.context.SmsReceiver;
import app.result.ApiResult;

import com.fenlerel.connect.client.R;
import com.fenlerel.connect.common.io.ApiErrorCode;
import com.fenlerel.connect.common.io.ApiException;

import app.dialogs.DialogUtils;
import dialogs.ToolbarDialog;

class ForgotPasswordDialog extends AccountActionDialog {

    private String accountId;

    /**
     * Delegates with no prefilled account, so the main constructor falls through to the saved
     * phone or refreshAccountState.
     */
    ForgotPasswordDialog(AccountManager2 accountManager, ConnectDialog rootDialog, String accountId) {
        this(accountManager, rootDialog, accountId, null);
    }

    private TextView getInputField() {
        return (TextView) findViewById(R.id.identity_input);
    }

    /**
     * Reads the field only on a submit click, so the check in confirmAccount always sees the
     * latest text.
     */
    private void submitInput() {
        String account = getInputField().getText().toString();
        confirmAccount(account);
    }

    private void confirmAccount(String identity) {
        // Email is tested first, and phone only when email fails. Input matching neither stops
        // here with an error and sends no request.
        boolean isEmailAddress = ConnectDialog.isValidEmail(identity);
        if (!isEmailAddress && !ConnectDialog.isValidPhone(identity)) {
            showErrorMessage(R.string.invalid_email_or_phone);
            return;
        }

        // The prompt wording follows the identity type, and isEmailAddress is captured so the
        // confirm callback can use it later.
        int messageRes = isEmailAddress ? R.string.reset_confirm_email : R.string.reset_confirm_phone;
        Context context = getContext();
        String message = context.getString(messageRes);
        // The request starts only from the Confirm button. Cancel just closes the prompt. The
        // second argument passed to requestCodeLater is true exactly when the identity is not an
        // email, meaning it is a phone number.
        ToolbarDialog.createDialogWithMessage(context, 0, message, R.string.confirm, new Runnable() {
            public void run() {
                requestCodeLater(identity, isEmailAddress ? false : true);
            }
        }, R.string.cancel);
    }

    private void openSmsVerification() {
        ForgotPasswordSmsDialog dialog = new ForgotPasswordSmsDialog(getClient(), this, accountId, getInputField().getText().toString());
        DialogUtils.showDialog(dialog);
    }

    @Override
    public void cancel() {
        // Clears the saved phone and verification state, so a dialog opened later does not prefill
        // from an abandoned attempt.
        ConnectDialog.clearEnteredData();
        super.cancel();
    }

    /**
     * Sorts server errors from the code request into four cases. Anything not handled here goes to
     * the base class.
     */
    @Override
    protected void handleRequestError(String identity, ApiException error, boolean dialogShown) {
        ApiErrorCode errorCode = ApiResult.toErrorCode(error);
        // Only a phone identity moves on to SMS entry. The saved type 1 is the same value
        // ForgotPasswordSmsDialog returns from getVerificationType. The send time and phone are
        // stored before the SMS dialog opens, so isCodeNotExpired and getEnteredPhone can restore
        // this state if this dialog is built again.
        if (errorCode == ApiErrorCode.pendingVerification && ConnectDialog.isValidPhone(identity)) {
            ConnectDialog.saveVerificationInfo(error, 1);
            SmsReceiver.startSmsRetriever();
            ConnectDialog.saveSendSmsTime();
            ConnectDialog.saveEnteredPhone(identity);
            openSmsVerification();
        } else if (errorCode != null && errorCode.in(ApiErrorCode.identityNotFound, ApiErrorCode.accountNotFound)) {
            ConnectDialog.confirmAndProceed(this, identity, accountId);
        } else if (errorCode == ApiErrorCode.phoneWrongCountryCode || errorCode == ApiErrorCode.phoneMissingCodeOrWrongFormat) {
            showErrorMessage(R.string.invalid_phone_format);
        } else {
            super.handleRequestError(identity, error, dialogShown);
        }
    }

    /**
     * The layout must be inflated into the content group before any findViewById call here. The
     * submit listener is attached before the field is prefilled.
     */
    ForgotPasswordDialog(AccountManager2 accountManager, ConnectDialog rootDialog, String accountId, CharSequence account) {
        super(accountManager, rootDialog, "DialogForgotPassword", R.string.forgot_password_title, true);
        this.accountId = accountId;
        LayoutInflater.from(getContext()).inflate(R.layout.forgot_password, getContentGroup());
        findViewById(R.id.submit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitInput();
            }
        });

        // Prefill order is: an explicit account (as passed back from the SMS dialog), then the
        // saved phone while its code is still valid, and otherwise refreshAccountState.
        if (!TextUtils.isEmpty(account)) {
            getInputField().setText(account);
        } else {
            if (ConnectDialog.isCodeNotExpired()) {
                getInputField().setText(ConnectDialog.getEnteredPhone());
            } else {
                refreshAccountState();
            }
        }
    }
}
