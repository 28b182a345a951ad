package account.dialogs;

import android.content.Context;
import android.widget.Toast;

import com.fenlerel.connect.client.R;
import com.fenlerel.connect.common.io.ApiErrorCode;
import com.fenlerel.connect.common.io.ApiException;

import app.auth2.AccountManager2;
import app.context.SmsReceiver;
import app.result.ApiResult;

/**
 * Sends a new verification code to an identity the server has not verified yet, and opens the step
 * that takes it: a phone number gets the SMS code dialog, an e-mail address only a hint to check
 * the mail. Without an identity the signed-in user's current one is used.
 */
public class VerificationSender {
    private final AccountManager2 accountManager;
    private final Context context;
    private final ConnectDialog parent;

    public VerificationSender(AccountManager2 accountManager, Context context) {
        this(accountManager, context, null);
    }

    public VerificationSender(AccountManager2 accountManager, Context context, ConnectDialog parent) {
        this.accountManager = accountManager;
        this.context = context;
        this.parent = parent;
    }

    public void send(String identity) {
        boolean signedIn = accountManager.isLoggedIn();
        String target = identity != null ? identity : accountManager.getCurrentUser().getProfile().getCurrentAlias();
        // The modes of resendValidation: 3 through the signed-in user, 2 before sign-in.
        int type = signedIn ? 3 : 2;
        accountManager.resendValidation(target, (e, async) -> onSent(target, type, e, async), type);
    }

    private void onSent(String target, int type, ApiException e, boolean async) {
        ApiErrorCode errorCode = ApiResult.toErrorCode(e);
        if (errorCode == null) {
            Toast.makeText(context, R.string.connect_M0, Toast.LENGTH_LONG).show();
        } else if (errorCode == ApiErrorCode.pendingVerification) {
            ConnectDialog.saveVerificationInfo(e, type);
            ConnectDialog.saveSendSmsTime();
            SmsReceiver.startSmsRetriever();
            ConnectDialog dialog = type == 3
                    ? new PhoneVerificationSmsDialog(accountManager, parent, target, accountManager.getAccountName())
                    : new VerificationSmsDialog(accountManager, parent, null, R.string.phoneSignUpVerification, target);
            dialog.show();
        } else if (errorCode == ApiErrorCode.tooManyResendValidationRequests) {
            Toast.makeText(context, R.string.tooManyRequests, Toast.LENGTH_LONG).show();
        } else if (!async) {
            ConnectDialog.showErrorCode(context, errorCode);
        }
    }
}
