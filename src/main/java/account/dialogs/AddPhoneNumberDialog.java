/*
 * Collects a phone number, with a country code from a spinner, and asks the server to send a
 * verification code to it for the current account. Submitting saves and validates the field,
 * builds a +code number, and sends the request behind a progress dialog once a connection is
 * available. A pendingVerification reply stores the code expiry and send time in the shared
 * lastEnteredData prefs and then opens PhoneVerificationSmsDialog. The typed number and code are
 * saved on submit, on cancel and whenever the AccountManager2 pause listener fires, so the form
 * can be refilled when it is reopened.
 */
package account.dialogs;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.fenlerel.connect.client.R;
import com.fenlerel.connect.client.utils.NetworkActionRunner;
import com.fenlerel.connect.client.utils.ProgressDialogWrapper;
import com.fenlerel.connect.common.io.ApiErrorCode;
import com.fenlerel.connect.common.io.ApiException;

import app.auth2.AccountManager2;
import app.context.BaseApplication;
import app.context.SmsReceiver;
import app.result.ApiCall;
import app.result.ApiResult;
import app.dialogs.DialogUtils;

public class AddPhoneNumberDialog
      extends AccountActionDialog
      implements AccountManager2.PauseListener, AdapterView.OnItemSelectedListener {
   private String accountName;
   private CountrySpinnerHelper countryCodePicker;

   AddPhoneNumberDialog(AccountManager2 accountManager, ConnectDialog dlg, String accountName) {
      super(accountManager, dlg, "DialogAddPhoneNumber", R.string.addPhoneNumberTitle, true);
      this.accountName = accountName;
      LayoutInflater.from(this.getContext()).inflate(R.layout.addPhoneNumber, this.getContentGroup());
      this.findViewById(R.id.sendCodeButton).setOnClickListener((View view) -> {
         this.onSubmitClick(view);
      });
      String title = BaseApplication.getInstance().getString(R.string.addPhoneMessageDetail);
      // The invite wording is chosen only when a friend invite id is saved; both messages take the
      // detail string as their format argument.
      int messageRes = TextUtils.isEmpty(ConnectDialog.getFriendInviteId()) ? R.string.addPhoneMessage : R.string.addPhoneInviteMessage;
      String message = BaseApplication.getInstance().getString(messageRes, title);
      ((TextView)this.findViewById(R.id.addPhoneMessageText)).setText(message);
      this.initCountryCodePicker();
      // While registered, onPause saves the input; dismissChain removes the listener again.
      accountManager.setPauseListener(this);
   }

   private void requestCode() {
      ApiCall request = this.getClient().getCurrentUser().requestPhoneCode(this.getFullPhoneNumber());
      // The callback's boolean arrives as async; handleRequestResult shows unexpected errors only
      // when it is false.
      ProgressDialogWrapper.wrapWithProgress(this.getContext(), request).execute((ApiException e, boolean async) -> {
         this.handleRequestResult(e, async);
      });
   }

   private String getEnteredNumber() {
      return this.getPhoneInput().getText().toString();
   }

   private EditText getPhoneInput() {
      return (EditText)this.findViewById(R.id.phoneNumberInput);
   }

   private String getFullPhoneNumber() {
      // Example: code 44 and entry 7700 give +447700, while an entry already starting with +44 is
      // kept unchanged.
      return ConnectDialog.toFullPhoneNumber(this.countryCodePicker.getSelectedCode(), this.getEnteredNumber());
   }

   private void initCountryCodePicker() {
      this.countryCodePicker = new CountrySpinnerHelper(this.getContext(), (Spinner)this.findViewById(R.id.countryCodeSpinner));
      this.countryCodePicker.setup(this);
      this.getPhoneInput().requestFocus();
      String phone = ConnectDialog.getEnteredPhone();
      // A saved phone is restored only if it is non-empty and matches Patterns.PHONE; otherwise
      // refreshAccountState runs instead.
      if (!TextUtils.isEmpty(phone) && ConnectDialog.isValidPhone(phone)) {
         // The prefix comes from the spinner's current selection, so a saved +447700 with 44
         // selected shows 7700, while with any other code selected the full string stays in the
         // field.
         String codePrefix = "+" + this.countryCodePicker.getSelectedCode();
         if (phone.startsWith(codePrefix)) {
            phone = phone.substring(codePrefix.length());
         }

         this.getPhoneInput().setText(phone);
      } else {
         this.refreshAccountState();
      }

   }

   private void onSubmitClick(View view) {
      this.submit();
   }

   private void openSmsVerification() {
      DialogUtils.submit(new PhoneVerificationSmsDialog(this.getClient(), this, this.getFullPhoneNumber(), this.accountName));
   }

   private void handleRequestResult(ApiException e, boolean async) {
      ApiErrorCode errorCode = ApiResult.toErrorCode(e);
      if (errorCode == ApiErrorCode.pendingVerification) {
         // Type 3 matches PhoneVerificationSmsDialog.getVerificationType; the payload timeout sets
         // the code expiry.
         ConnectDialog.saveVerificationInfo(e, 3);
         ConnectDialog.saveSendSmsTime();
         SmsReceiver.startSmsRetriever();
         this.scheduleSmsVerification();
      } else if (errorCode == ApiErrorCode.identityAlreadyExists) {
         this.showErrorMessage(R.string.phoneAlreadyUsed);
      } else if (errorCode == ApiErrorCode.phoneMissingCodeOrWrongFormat) {
         this.showErrorMessage(R.string.invalidPhoneNumber);
      } else {
         // Any other code is passed to handleError only when async is false.
         if (!async) {
            this.handleError(errorCode);
         }

      }
   }

   private void submit() {
      // Input is saved before validation, so it persists even when a check fails.
      this.savePhoneInput();
      if (this.validateFilled(R.string.enterPhoneNumber, R.id.phoneNumberInput)) {
         // Validity is checked on the full number, including the + and country code.
         if (!ConnectDialog.isValidPhone(this.getFullPhoneNumber())) {
            this.showErrorMessage(R.string.invalidPhoneNumber);
         } else {
            NetworkActionRunner.executeWithConnection(this.getActivity(), () -> {
               this.requestCode();
            });
         }
      }
   }

   private void savePhoneInput() {
      ConnectDialog.saveEnteredPhone(this.getEnteredNumber());
      this.countryCodePicker.saveSelectedCode();
   }

   @Override
   void clearDataAndDismiss() {
      // Host callbacks hear about the close before the shared entered data is cleared and the
      // chain dismissed.
      this.accountHost.getCallbacks().notifyClosed();
      super.clearDataAndDismiss();
   }

   @Override
   void dismissChain() {
      // Unregistering stops later pauses from saving input for a dialog that is going away.
      this.getClient().setPauseListener(null);
      super.dismissChain();
   }

   void scheduleSmsVerification() {
      NetworkActionRunner.executeWithConnection(this.getActivity(), () -> {
         this.openSmsVerification();
      });
   }

   @Override
   public void cancel() {
      // Saving first means confirmClose sees this entry when deciding whether to ask before
      // discarding.
      this.savePhoneInput();
      this.confirmClose();
   }

   @Override
   public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
      // Country picks, or losing a selection, return focus to the number field.
      this.getPhoneInput().requestFocus();
   }

   @Override
   public void onNothingSelected(AdapterView<?> adapterView) {
      this.getPhoneInput().requestFocus();
   }

   @Override
   public void onPause() {
      this.savePhoneInput();
   }
}
