/*
 * Checks the SMS code sent when a phone number is added to the current account, as verification
 * type 3. The entered code goes to verifyPhone together with the stored phone number and account
 * name. On success the saved form data is cleared, the root dialog is told it resumed and the
 * chain is closed; error codes go to BaseVerificationDialog.
 */
package account.dialogs;

import android.widget.TextView;

import com.fenlerel.connect.client.R;
import com.fenlerel.connect.common.io.ApiErrorCode;
import com.fenlerel.connect.common.io.ApiException;

import app.auth2.AccountManager2;
import app.context.BaseApplication;
import app.result.ApiResult;

public class PhoneVerificationSmsDialog extends BaseVerificationDialog {
   PhoneVerificationSmsDialog(AccountManager2 accountManager, ConnectDialog parent, String phoneNumber, String accountName) {
      super(accountManager, "DialogAddPhoneVerificationSMS", R.string.addPhoneNumberTitle, parent, accountName, phoneNumber, R.layout.addPhoneVerificationSms);
      String smsSentMessage = BaseApplication.getInstance().getString(R.string.smsSentTo, phoneNumber);
      ((TextView)this.findViewById(R.id.smsSentMessage)).setText(smsSentMessage);
   }

   private void handleVerifyResult(ApiException e, boolean async) {
      ApiErrorCode code = ApiResult.toErrorCode(e);
      this.handleVerifyResult(code, async);
   }

   @Override
   protected void openPhoneEntry() {
      // Going back to edit the number opens a new AddPhoneNumberDialog on the root, which refills
      // the saved number.
      this.showChildDialog(new AddPhoneNumberDialog(this.getClient(), this.getRootDialog(), this.accountName));
   }

   @Override
   protected int getVerificationType() {
      return 3;
   }

   @Override
   void handleVerifyResult(ApiErrorCode code, boolean async) {
      if (code == null) {
         ConnectDialog.clearEnteredData();
         this.getRootDialog().onResumed();
         this.dismissChain();
      } else {
         super.handleVerifyResult(code, async);
      }

   }

   @Override
   protected void onSubmit() {
      this.verifyCode();
   }

   @Override
   protected void verifyCode() {
      if (this.validateFilled(R.string.enterVerificationCode, R.id.verificationCodeInput)) {
         // verifying is set only once the code field is filled, just before the request is sent.
         this.verifying = true;
         this.getClient().verifyPhone(this.phoneNumber, this.getEnteredCode(), (ApiException e, boolean async) -> {
            this.handleVerifyResult(e, async);
         }, this.accountName);
      }

   }
}
