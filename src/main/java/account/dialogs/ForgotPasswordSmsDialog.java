/*
 * Handles the second step of a phone password reset. The user enters the SMS code together with a
 * new password, and both are sent to resetPasswordWithToken. Success hands the phone number and
 * code to proceedWith and clears ConnectDialog's saved entry data. Failures go to showVerifyError,
 * and "change phone" reopens ForgotPasswordDialog prefilled with the phone.
 */
package account.dialogs;

import android.text.TextUtils;
import android.widget.EditText;
import android.widget.TextView;

import app.auth2.AccountManager2;
import app.context.BaseApplication;
import app.result.ApiCallback;
import app.result.ApiResult;

import com.fenlerel.connect.client.R;
import com.fenlerel.connect.common.io.ApiErrorCode;
import com.fenlerel.connect.common.io.ApiException;

class ForgotPasswordSmsDialog extends BaseVerificationDialog {

    /**
     * setupViews runs first, then the message view is filled. The message view is looked up in the
     * layout id that was passed to the base constructor.
     */
    ForgotPasswordSmsDialog(AccountManager2 accountManager, ConnectDialog rootDialog, String accountId, String identity) {
        super(accountManager,"DialogForgotPasswordVerificationSMS", R.string.forgot_password_title,  rootDialog, accountId, identity, R.layout.forgot_password_sms);
        setupViews();
        BaseApplication app = BaseApplication.getInstance();
        String text = app.getString(R.string.sms_code_sent_to,identity);
        ((TextView)findViewById(R.id.message)).setText(text);
    }

    private EditText getCodeField() {
        return (EditText) findViewById(R.id.code);
    }

    /**
     * A null error code means the reset succeeded. The saved entry data is cleared only after
     * proceedWith, so a failed attempt keeps the saved phone for a retry.
     */
    private void handleVerifyResult(ApiErrorCode errorCode, String code, boolean wasDialogShown) {
        if (errorCode == null) {
            proceedWith(phoneNumber, code);
            ConnectDialog.clearEnteredData();
            return;
        }
        showVerifyError(errorCode, wasDialogShown);
    }

    /**
     * Passing phoneNumber as the account makes the new ForgotPasswordDialog take its first prefill
     * branch and show this number.
     */
    @Override
    protected void openPhoneEntry() {
        showChildDialog(new ForgotPasswordDialog(getClient(), this.getRootDialog(), accountId, phoneNumber));
    }

    @Override
    protected int getVerificationType() {
        // The code was sent for a password reset.
        return 1;
    }

    @Override
    protected void focusCodeField() {
        getCodeField().requestFocus();
    }

    /**
     * The checks go in this order. A code with no password gives password_required. A code and a
     * password send the reset. An empty code gives code_required whatever the password holds. For
     * example, password "abc" with an empty code shows code_required.
     */
    @Override
    protected void verifyCode() {
        boolean passwordEmpty = TextUtils.isEmpty(getFieldText(R.id.password));
        boolean codeEmpty = TextUtils.isEmpty(getFieldText(R.id.code));
        if (passwordEmpty && !codeEmpty) {
            showErrorMessage(R.string.password_required);
        } else if (!passwordEmpty && !codeEmpty){
            String password = getFieldText(R.id.password);
            String code = getCodeField().getText().toString();
            // submitting is set before the asynchronous call starts.
            submitting = true;
            getClient().resetPasswordWithToken(phoneNumber, code, password, new ApiCallback() {
                @Override
                public void onResult(ApiException ex, boolean wasDialogShown) {
                    // The exception is turned into an error code, null on success, before it goes
                    // to handleVerifyResult.
                    handleVerifyResult(ApiResult.toErrorCode(ex), code, wasDialogShown);
                }
            }, accountId);
        } else {
            showErrorMessage(R.string.code_required);
        }

    }
}
