/*
 * Code-entry dialog for verifying a phone number by SMS during sign-up. It shows the phone in its
 * text, wires one control that switches to email sign-up and one that closes through confirmClose,
 * and sends the entered code with verifyPhone. Success passes the phone and the stored entered
 * password to onPasswordChanged, clears the entered data and dismisses; any other result goes to
 * the base handler.
 */
package account.dialogs;

import android.view.View;
import android.widget.TextView;

import com.fenlerel.connect.client.R;
import com.fenlerel.connect.common.io.ApiErrorCode;
import com.fenlerel.connect.common.io.ApiException;

import app.auth2.AccountManager2;
import app.context.BaseApplication;
import app.result.ApiCallback;
import app.result.ApiResult;

class VerificationSmsDialog extends BaseVerificationDialog {

    VerificationSmsDialog(AccountManager2 host, ConnectDialog parent, String identity, int titleRes, final String phone) {
        super(host, "DialogSignUpVerificationSMS", titleRes, parent, identity, phone, R.layout.connect_s);

        final String text = BaseApplication.getInstance().getString(R.string.connect_g0,phone);

        final TextView textView = findViewById(R.id.D);
        textView.setText(text);
    }

    static void onSwitchClicked(VerificationSmsDialog dialog) {
        dialog.switchToMailSignUp();
    }

    /**
     * Opens email sign-up with autoFill off and no dismiss listener, then tells the host callbacks
     * that email sign-up was chosen.
     */
    private void switchToMailSignUp() {
        showChildDialog(new MailSignUpDialog(getClient(), getRootDialog(), identity, false, null));
        accountHost.getCallbacks().onMailSignUpChosen();
    }

    @Override
    void onClose() {
        // The host callback runs before the base close logic.
        accountHost.getCallbacks().onSmsVerificationClosed();
        super.onClose();
    }

    @Override
    protected void openPhoneEntry() {
        // Passes true as the phone dialog's last flag, unlike the false used when switching from
        // email sign-up.
        showChildDialog(new SignUpWithPhoneDialog(getClient(), getRootDialog(), this.identity, true));
    }

    @Override
    protected int getVerificationType() {
        return 2;
    }

    @Override
    protected void setupListeners() {
        super.setupListeners();
        ( findViewById(R.id.q0)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSwitchClicked(VerificationSmsDialog.this);
            }
        });
        ( findViewById(R.id.X)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmClose();
            }
        });
    }

    @Override
    void handleVerifyResult(final ApiErrorCode errorCode, boolean autoDismiss) {
        if(errorCode == null){
            // Order matters: the stored password is read for onPasswordChanged before
            // clearEnteredData runs.
            onPasswordChanged(phoneNumber, ConnectDialog.getEnteredPassword());
            ConnectDialog.clearEnteredData();
            dismissSafely();
        }else{
            super.handleVerifyResult(errorCode,autoDismiss);
        }
    }

    @Override
    protected void onSubmit() {
        verifyCode();
    }

    @Override
    protected void verifyCode() {
        // A request is sent only when the code field is filled, and verifying is set before the
        // request starts.
        if( validateFilled(R.string.connect_i0, R.id.g ) ) {
            ApiCallback apiCallback = new ApiCallback() {
                @Override
                public void onResult(ApiException e, boolean autoDismiss) {
                    VerificationSmsDialog.this.handleVerifyResult(ApiResult.toErrorCode(e),autoDismiss);
                }
            };
            verifying = true;
            getClient().verifyPhone(phoneNumber, getEnteredCode(), apiCallback, identity);
        }
    }
}
