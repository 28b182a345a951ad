package account.dialogs;

import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.fenlerel.connect.client.R;
import com.fenlerel.connect.common.io.ApiErrorCode;
import com.fenlerel.connect.common.io.ApiException;

import app.auth2.AccountManager2;
import app.context.SmsReceiver;
import app.result.ApiResult;

/**
 * The step that takes the code the server sent by SMS to phoneNumber. The keyboard's Done on a
 * field submits the form; once the code has expired, submitting asks the server for a new one.
 * origin is where the sign-in started (identity, accountId and accountName of the subclasses).
 */
abstract class BaseVerificationDialog extends AccountActionDialog {
    String identity;
    String accountId;
    String accountName;
    String phoneNumber;
    boolean verifying;
    boolean submitting;

    BaseVerificationDialog(AccountManager2 accountManager, String trackingName, int titleRes, ConnectDialog parent,
                           String origin, String phoneNumber, int layoutRes) {
        super(accountManager, parent, trackingName, titleRes, true);
        this.identity = origin;
        this.accountId = origin;
        this.accountName = origin;
        this.phoneNumber = phoneNumber;
        LayoutInflater.from(getContext()).inflate(layoutRes, getContentGroup());
        setupListeners();
    }

    /**
     * The type the code was sent for, as ConnectDialog.saveVerificationInfo stores it; it is also
     * the mode of AccountManager2.resendValidation: 1 password reset, 2 sign-up, 3 added phone.
     */
    protected abstract int getVerificationType();

    /**
     * Goes back to the form the phone number was entered in.
     */
    protected abstract void openPhoneEntry();

    protected abstract void verifyCode();

    protected void onSubmit() {
        verifyCode();
    }

    /**
     * The first field of the form takes the code.
     */
    private EditText findCodeField() {
        return findFirstField(getContentGroup());
    }

    private static EditText findFirstField(ViewGroup group) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof EditText) {
                return (EditText) child;
            }
            if (child instanceof ViewGroup) {
                EditText field = findFirstField((ViewGroup) child);
                if (field != null) {
                    return field;
                }
            }
        }
        return null;
    }

    String getEnteredCode() {
        return findCodeField().getText().toString();
    }

    protected void setupListeners() {
        setDoneListener(getContentGroup());
    }

    private void setDoneListener(ViewGroup group) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof EditText) {
                ((EditText) child).setOnEditorActionListener(this::onEditorAction);
            } else if (child instanceof ViewGroup) {
                setDoneListener((ViewGroup) child);
            }
        }
    }

    private boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
        // Key-up is ignored, so one Enter press submits once.
        if (event != null && event.getAction() == KeyEvent.ACTION_UP) {
            return false;
        }
        submit();
        return true;
    }

    /**
     * Fills in the code from the last SMS the SmsReceiver kept, if any, and focuses the code
     * field.
     */
    protected void setupViews() {
        String code = SmsReceiver.getLastSmsMessage().replaceAll("\\D", "");
        if (!code.isEmpty()) {
            findCodeField().setText(code);
        }
        focusCodeField();
    }

    protected void focusCodeField() {
        findCodeField().requestFocus();
    }

    private void submit() {
        if (verifying || submitting) {
            return;
        }
        if (!ConnectDialog.isCodeNotExpired()) {
            sendNewCode();
            return;
        }
        onSubmit();
    }

    private void sendNewCode() {
        submitting = true;
        getClient().resendValidation(phoneNumber, this::onNewCodeSent, getVerificationType());
    }

    private void onNewCodeSent(ApiException e, boolean async) {
        submitting = false;
        if (ApiResult.toErrorCode(e) == ApiErrorCode.pendingVerification) {
            ConnectDialog.saveVerificationInfo(e, getVerificationType());
            ConnectDialog.saveSendSmsTime();
            SmsReceiver.startSmsRetriever();
            findCodeField().setText("");
            showErrorResource(R.string.requestSent);
        } else {
            handleRequestError(phoneNumber, e, async);
        }
    }

    /**
     * Closing this step goes back to the phone number form.
     */
    @Override
    public void cancel() {
        onClose();
    }

    void onClose() {
        openPhoneEntry();
    }

    /**
     * Success is handled by the subclasses; this shows the error.
     */
    void handleVerifyResult(ApiErrorCode errorCode, boolean async) {
        showVerifyError(errorCode, async);
    }

    void showVerifyError(ApiErrorCode errorCode, boolean async) {
        verifying = false;
        submitting = false;
        if (!async) {
            handleError(errorCode);
        }
    }

    /**
     * The code for identity was accepted and the user is signed in: the dialogs close.
     */
    void proceedWith(String identity, String code) {
        onPasswordChanged(identity, code);
    }
}
