/*
 * Dialog that asks for an email address and adds it to the account through the client's addEmail
 * call. The constructor inflates the form and shows a message from the host callbacks that depends
 * on whether a friend invite id exists. It then restores a previously entered email, or refreshes
 * account state if none is stored. Submitting checks that the field is filled and holds a valid
 * email, then runs submitEmail through NetworkActionRunner; the result either closes the whole
 * chain or shows an error.
 */
package account.dialogs;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.fenlerel.connect.client.R;
import com.fenlerel.connect.client.utils.NetworkActionRunner;
import com.fenlerel.connect.common.io.ApiErrorCode;
import com.fenlerel.connect.common.io.ApiException;

import app.auth2.AccountManager2;
import app.result.ApiResult;

public class AddEmailDialog extends AccountActionDialog {
    /**
     * Forwarded as the last argument of addEmail.
     */
    private String identity;
    AddEmailDialog(AccountManager2 host, ConnectDialog parent, String identity) {
        super(host, parent, "DialogAddEmail", R.string.c, false);

        this.identity = identity;

        final Context context = getContext();
        LayoutInflater.from(context).inflate(R.layout.connect_c, getContentGroup());
        findViewById(R.id.j).setOnClickListener(v -> onSubmitClicked(v));
        String message = getClient().getCallbacks().getAddEmailMessage(!TextUtils.isEmpty(ConnectDialog.getFriendInviteId()));
        ( (TextView) findViewById(R.id.m)).setText(message);

        // A non-empty saved entry wins; refreshAccountState runs only when nothing is stored.
        final String savedEmail = ConnectDialog.getEnteredEmail();
        if (!TextUtils.isEmpty(savedEmail)) {
            getEmailField().setText(savedEmail);
        }
        else {
            refreshAccountState();
        }
    }

    private void submitEmail() {
        getClient().addEmail(getEmailText(), (e, autoDismiss) -> handleAddEmailResult(e, autoDismiss),identity);
    }

    private String getEmailText() {
        return getEmailField().getText().toString();
    }

    private EditText getEmailField() {
        return findViewById(R.id.t);
    }

    private void onSubmitClicked(View v ){
        submitIfValid();
    }

    /**
     * Success resumes the root dialog, dismisses the whole chain and shows a long toast. Duplicate
     * and invalid-email codes always show their message, while any other code reaches handleError
     * only when autoDismiss is false.
     */
    private void handleAddEmailResult(ApiException apiException, boolean autoDismiss) {
        final ApiErrorCode errorCode = ApiResult.toErrorCode(apiException);
        if (errorCode == null) {
            getRootDialog().onResumed();
            dismissChain();
            Toast.makeText(getContext(), R.string.connect_M0, Toast.LENGTH_LONG).show();
        } else {
            if (errorCode == ApiErrorCode.identityAlreadyExists) {
                showErrorMessage(R.string.connect_s);
            } else if (errorCode == ApiErrorCode.invalidEmail) {
                showErrorMessage(R.string.O);
            } else {
                if (!autoDismiss) {
                    handleError(errorCode);
                }
            }
        }
    }

    private void submitIfValid() {
        if (validateFilled(R.string.connect_t, R.id.t)) {
            // The format is checked locally first, so an address that fails isValidEmail never
            // reaches the network call.
            if (!ConnectDialog.isValidEmail(getEmailText())) {
                showErrorMessage(R.string.O);
                return;
            }

            NetworkActionRunner.executeWithConnection(getActivity(), () -> submitEmail());
        }
    }
}
