/*
 * Sign-up form that uses a phone number with a country code spinner as the identity instead of an
 * email. It plugs into AbstractSignUpDialog through overrides: the identity is the +code number
 * built from the email field, validation uses the phone pattern, and saving writes the phone and
 * code to the shared entered-data prefs. A pendingVerification reply to sign-up opens
 * VerificationSmsDialog as type 2, while one to a code request opens ForgotPasswordSmsDialog as
 * type 1; both record expiry and send time first. Wrong phone format codes get their own message,
 * and a button switches to email sign-up.
 */
package account.dialogs;

import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;

import com.fenlerel.connect.client.R;
import com.fenlerel.connect.client.utils.NetworkActionRunner;
import com.fenlerel.connect.common.io.ApiErrorCode;
import com.fenlerel.connect.common.io.ApiException;

import app.auth2.AccountManager2;
import app.context.SmsReceiver;
import app.result.ApiResult;
import app.dialogs.DialogUtils;

class SignUpWithPhoneDialog
      extends AbstractSignUpDialog
      implements AdapterView.OnItemSelectedListener {
   private CountrySpinnerHelper countryCodePicker;

   SignUpWithPhoneDialog(AccountManager2 accountManager, ConnectDialog parentDialog, String identity, boolean autoFill) {
      super(accountManager, parentDialog, "DialogSignUpWithPhone", R.layout.signUpWithPhone, identity, autoFill);
   }

   private String getPhoneText() {
      // The base class's email field holds the phone digits here, without the country code.
      return this.getEmailField().getText().toString();
   }

   private int getCountryCode() {
      return this.countryCodePicker.getSelectedCode();
   }

   private void initViews() {
      this.findViewById(R.id.useEmailButton).setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            SignUpWithPhoneDialog.this.saveFields();
            SignUpWithPhoneDialog dialog = SignUpWithPhoneDialog.this;
            // Fields are saved first so the email dialog, opened with autoFill false, does not
            // lose this entry.
            dialog.showChildDialog(new MailSignUpDialog(dialog.getClient(), dialog.getRootDialog(), dialog.identity, false, null));
            SignUpWithPhoneDialog.this.accountHost.getCallbacks().notifyChanged();
         }
      });
      this.countryCodePicker = new CountrySpinnerHelper(this.getContext(), (Spinner)this.findViewById(R.id.countryCodeSpinner));
      // countryCodePicker is only created here, in initViews called from restoreFields;
      // getCountryCode and saveFields need it to exist.
      this.countryCodePicker.setup(this);
   }

   private void showPhoneVerification() {
      this.showChildDialog(new ForgotPasswordSmsDialog(this.getClient(), this.getRootDialog(), this.identity, this.getInputIdentity()));
   }

   private void showSmsVerification() {
      NetworkActionRunner.executeWithConnection(this.getActivity(), new NetworkActionRunner.NetworkAction() {
         @Override
         public void execute() {
            // Unlike showPhoneVerification, this keeps the current dialog as parent and does not
            // close it, and it waits for a connection first.
            DialogUtils.submit(new VerificationSmsDialog(SignUpWithPhoneDialog.this.getClient(), SignUpWithPhoneDialog.this, SignUpWithPhoneDialog.this.identity, R.string.phoneSignUpVerification, SignUpWithPhoneDialog.this.getInputIdentity()));
         }
      });
   }

   @Override
   void clearDataAndDismiss() {
      // Host callbacks are notified before the base clears entered data and dismisses.
      this.accountHost.getCallbacks().notifyClosed();
      super.clearDataAndDismiss();
   }

   @Override
   protected boolean validateIdentity(String identity) {
      // Rejects null and non-phone strings with the invalid number message.
      if (!ConnectDialog.isValidPhone(identity)) {
         this.showErrorMessage(R.string.invalidPhoneNumber);
         return false;
      } else {
         return true;
      }
   }

   @Override
   protected String getInputIdentity() {
      // Example: code 7 and 9161234567 give +79161234567.
      return ConnectDialog.toFullPhoneNumber(this.getCountryCode(), this.getPhoneText());
   }

   @Override
   protected void restoreFields(boolean autoFill) {
      // super runs first, then initViews creates the spinner that the prefix check below reads.
      super.restoreFields(autoFill);
      this.initViews();
      String phone = ConnectDialog.getEnteredPhone();
      // A valid saved number is shown without the selected country's +code prefix, and focus moves
      // on to the name field.
      if (!TextUtils.isEmpty(phone) && ConnectDialog.isValidPhone(phone)) {
         String codePrefix = "+" + this.getCountryCode();
         if (phone.startsWith(codePrefix)) {
            phone = phone.substring(codePrefix.length());
         }

         this.getEmailField().setText(phone);
         this.getNameField().requestFocus();
      } else if (!autoFill) {
         this.refreshAccountState();
      }

   }

   @Override
   protected String getDefaultValue() {
      return ConnectDialog.getSavedPhoneNumber();
   }

   @Override
   protected void handleSubmitResult(String identity, String name, String password, ApiException e, boolean async) {
      ApiErrorCode errorCode = ApiResult.toErrorCode(e);
      if (errorCode == ApiErrorCode.pendingVerification) {
         // Type 2 marks a phone sign-up verification.
         ConnectDialog.saveVerificationInfo(e, 2);
         ConnectDialog.saveSendSmsTime();
         SmsReceiver.startSmsRetriever();
         this.showSmsVerification();
      } else if (errorCode == ApiErrorCode.tooManyResendValidationRequests) {
         this.showErrorMessage(R.string.tooManyRequests);
      } else if (errorCode != ApiErrorCode.phoneWrongCountryCode && errorCode != ApiErrorCode.phoneMissingCodeOrWrongFormat) {
         super.handleSubmitResult(identity, name, password, e, async);
      } else {
         this.showErrorMessage(R.string.wrongPhoneFormat);
      }

   }

   @Override
   protected void saveIdentity(String identity) {
      ConnectDialog.savePhoneNumber(identity);
   }

   @Override
   protected void saveFields() {
      super.saveFields();
      ConnectDialog.saveEnteredPhone(this.getPhoneText());
      this.countryCodePicker.saveSelectedCode();
   }

   @Override
   protected void handleRequestError(String identity, ApiException e, boolean async) {
      ApiErrorCode errorCode = ApiResult.toErrorCode(e);
      if (errorCode == ApiErrorCode.pendingVerification) {
         // Type 1 is stored for a pending code request; SMS time is saved before
         // ForgotPasswordSmsDialog opens.
         ConnectDialog.saveVerificationInfo(e, 1);
         SmsReceiver.startSmsRetriever();
         ConnectDialog.saveSendSmsTime();
         this.showPhoneVerification();
      } else if (errorCode != ApiErrorCode.phoneWrongCountryCode && errorCode != ApiErrorCode.phoneMissingCodeOrWrongFormat) {
         super.handleRequestError(identity, e, async);
      } else {
         this.showErrorMessage(R.string.wrongPhoneFormat);
      }

   }

   @Override
   public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
      // Choosing a country, or losing a selection, moves focus to the first empty field.
      this.focusFirstEmpty();
   }

   @Override
   public void onNothingSelected(AdapterView<?> adapterView) {
      this.focusFirstEmpty();
   }
}
