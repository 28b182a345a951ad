/*
 * Shared base for the account and sign-up dialogs. Instances form a chain through parentDialog:
 * getRootDialog walks up to the first dialog, dismissChain and dismissSafely close ancestors, and
 * showChildDialog submits a new dialog and closes the current chain 200 ms later. Form progress is
 * kept in session prefs under lastEnteredData, so entered values, the verification type, the code
 * expiry and the SMS send time survive between dialogs until clearEnteredData removes them, while
 * saved sign-up email and phone live in separate per-dialog prefs. It also validates email and
 * phone strings, turns API error codes into message dialogs and sends verification or password
 * reset requests.
 */
package account.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;

import com.fenlerel.connect.client.R;
import com.fenlerel.connect.client.utils.ConnectLog;
import com.fenlerel.connect.client.utils.NetworkActionRunner;
import com.fenlerel.connect.common.io.ApiErrorCode;
import com.fenlerel.connect.common.io.ApiException;

import org.apache.commons.validator.routines.EmailValidator;

import app.auth2.AccountManager2;
import app.auth2.FeatureFlags;
import app.context.BaseApplication;
import app.result.ApiCallback;
import app.result.ApiResult;
import app.util.Assert;
import app.prefs.PrefsStore;
import app.dialogs.DialogUtils;
import dialogs.ToolbarDialog;

public abstract class ConnectDialog extends ToolbarDialog {
   /**
    * Created with allowLocal and allowTld both true, so local addresses and top-level-domain-only
    * domains are accepted; isValidEmail shares this one instance.
    */
   private static EmailValidator emailValidator = EmailValidator.getInstance(true, true);
   protected AccountManager2 accountHost;
   /**
    * Null for a root dialog; the chain helpers stop recursing there.
    */
   ConnectDialog parentDialog;
   private String trackingName;

   public ConnectDialog(AccountManager2 accountManager, String trackingName, int titleResId, boolean allowBackButton, ConnectDialog parentDialog) {
      super(accountManager.getActivity(), titleResId, allowBackButton);
      this.trackingName = trackingName;
      this.accountHost = accountManager;
      this.parentDialog = parentDialog;
      View view = this.findViewById(R.id.focusGuard);
      if (view != null) {
         view.setFocusable(false);
      }

   }

   public static void showMessage(Context context, int titleResId, String message, int actionResId, Runnable onPressed) {
      ToolbarDialog.createDialogWithMessage(context, titleResId, message, actionResId, onPressed, R.string.close);
   }

   public static void dismissDialog(Dialog dialog) {
      // Null or already hidden dialogs are ignored.
      if (dialog != null && dialog.isShowing()) {
         dialog.dismiss();
      }

   }

   private void trackAction() {
      ConnectLog.log("trackAction:", this.trackingName);
   }

   private static long getCodeExpirationTime() {
      // 0 when never saved, which isCodeNotExpired treats as expired.
      return PrefsStore.getSessionPrefs("lastEnteredData").getLong("codeExpirationTime", 0L);
   }

   public static String getFriendInviteId() {
      return PrefsStore.getSessionPrefs("lastEnteredData").getString("friendInviteId", "");
   }

   static int getSavedVerificationType() {
      // 0 when nothing is saved; callers in these dialogs store 1, 2 or 3.
      return PrefsStore.getSessionPrefs("lastEnteredData").getInt("verificationType", 0);
   }

   static String getEnteredEmail() {
      return PrefsStore.getSessionPrefs("lastEnteredData").getString("enteredEmail", "");
   }

   static String getEnteredName() {
      return PrefsStore.getSessionPrefs("lastEnteredData").getString("enteredName", "");
   }

   static String getEnteredPassword() {
      return PrefsStore.getSessionPrefs("lastEnteredData").getString("enteredPass", "");
   }

   static String getEnteredPhone() {
      return PrefsStore.getSessionPrefs("lastEnteredData").getString("enteredPhone", "");
   }

   static int getEnteredCountryCode() {
      // -1 marks that no country code has been saved.
      return PrefsStore.getSessionPrefs("lastEnteredData").getInt("enteredCountryCode", -1);
   }

   static String toFullPhoneNumber(int countryCode, String phone) {
      String countryCodeWithPlus = "+" + countryCode;
      // Example: (1, "5551234") gives "+15551234" and "+15551234" is returned unchanged. The test
      // is textual, so with code 1 a number such as "+12..." is also left untouched.
      return phone.startsWith(countryCodeWithPlus) ? phone : countryCodeWithPlus + phone;
   }

   static long getSendSmsTime() {
      return PrefsStore.getSessionPrefs("lastEnteredData").getLong("sendSMSTimeId", 0L);
   }

   private static boolean hasEnteredData() {
      // True when any of the four saved form strings is non-empty; the verification, expiry and
      // timing keys are not considered.
      return !TextUtils.isEmpty(getEnteredEmail()) || !TextUtils.isEmpty(getEnteredPhone()) || !TextUtils.isEmpty(getEnteredName()) || !TextUtils.isEmpty(getEnteredPassword());
   }

   public static boolean isCodeNotExpired() {
      // The comparison is inclusive: an expiry equal to the current time still counts as valid.
      return getCodeExpirationTime() >= System.currentTimeMillis();
   }

   public static boolean isValidEmail(String email) {
      return email != null && emailValidator.isValid(email);
   }

   public static boolean isValidPhone(String phone) {
      // Patterns.PHONE is a loose pattern, so spaces, dashes and brackets are accepted along with
      // digits; null returns false.
      return phone != null && Patterns.PHONE.matcher(phone).matches();
   }

   private void onDiscardConfirmed() {
      this.clearDataAndDismiss();
   }

   protected static String getSavedEmail() {
      // Stored outside lastEnteredData, so clearEnteredData leaves it in place.
      return PrefsStore.getDialogPrefs("DialogSignUpWithEmail").getString("email", "");
   }

   protected static String getSavedPhoneNumber() {
      return PrefsStore.getDialogPrefs("DialogSignUpWithPhone").getString("phoneNumber", "");
   }

   /**
    * Only the sign-up action button continues to openNextDialog with the given email; closing the
    * prompt does nothing more.
    */
   static void confirmAndProceed(final ConnectDialog context, final String email, final String fromDialog) {
      context.showMessageWithAction(R.string.signUpPrompt, R.string.signUp, new Runnable() {
         @Override
         public void run() {
            ConnectDialog.openNextDialog(context, email, fromDialog);
         }
      });
   }

   public static void showErrorCode(Context context, ApiErrorCode errorCode) {
      // The message is the error prefix, a colon and the code's string form, with no title and no
      // action button.
      showMessage(context, 0, context.getString(R.string.errorPrefix) + ":" + errorCode, 0, null);
   }

   /**
    * The phone form opens only for a non-null valid phone with phone sign-up allowed. Otherwise
    * the prefill, even null or a phone number, is saved as the email. hasPrefill becomes
    * autoFill.
    */
   static void openNextDialog(ConnectDialog context, String prefill, String fromDialog) {
      // New sign-up dialogs hang off the root dialog, which dismissChain never closes, rather than
      // off the dialog being replaced.
      ConnectDialog rootDialog = context.getRootDialog();
      boolean hasPrefill = prefill != null;
      AbstractSignUpDialog dialogToOpen;
      if (hasPrefill && isValidPhone(prefill) && context.accountHost.getCallbacks().isPhoneSignUpAllowed()) {
         saveEnteredPhone(prefill);
         dialogToOpen = new SignUpWithPhoneDialog(context.getClient(), rootDialog, fromDialog, hasPrefill);
      } else {
         saveEnteredEmail(prefill);
         dialogToOpen = new MailSignUpDialog(context.getClient(), rootDialog, fromDialog, hasPrefill, null);
      }

      context.showChildDialog(dialogToOpen);
   }

   /**
    * Results go to handleRequestError, which SignUpWithPhoneDialog overrides to handle its own
    * codes.
    */
   private void sendVerificationRequest(final String identity, boolean resetPassword) {
      ApiCallback callback = new ApiCallback() {
         @Override
         public void onResult(ApiException exception, boolean async) {
            ConnectDialog.this.handleRequestError(identity, exception, async);
         }
      };
      if (resetPassword) {
         this.getClient().requestResetPassword(identity, callback);
      } else {
         this.getClient().resendPassword(identity, callback);
      }

   }

   protected static void saveEmail(String email) {
      PrefsStore.putStringToPrefs(PrefsStore.getDialogPrefs("DialogSignUpWithEmail"), "email", email);
   }

   protected static void savePhoneNumber(String phoneNumber) {
      PrefsStore.putStringToPrefs(PrefsStore.getDialogPrefs("DialogSignUpWithPhone"), "phoneNumber", phoneNumber);
   }

   static void saveSendSmsTime() {
      PrefsStore.putLong("lastEnteredData", "sendSMSTimeId", System.currentTimeMillis());
   }

   static void saveCodeExpiration(long codeExpirationTime) {
      PrefsStore.putLong("lastEnteredData", "codeExpirationTime", codeExpirationTime);
   }

   static void saveVerificationInfo(ApiException result, int type) {
      // A null result saves nothing, so earlier expiry and type values stay.
      if (result != null) {
         // Example: a timeout of "60000" stores the current time plus 60000, which
         // isCodeNotExpired compares in milliseconds. A missing or empty timeout stores 0, so the
         // code counts as expired; a non-numeric one makes Long.parseLong throw
         // NumberFormatException.
         String timeoutStr = result.getPayload().get("timeout");
         long codeExpirationTime = 0L;
         if (!TextUtils.isEmpty(timeoutStr)) {
            long timeout = Long.parseLong(timeoutStr);
            codeExpirationTime = System.currentTimeMillis() + timeout;
         }

         saveCodeExpiration(codeExpirationTime);
         saveVerificationType(type);
      }
   }

   private static void saveVerificationType(int type) {
      PrefsStore.putInt("lastEnteredData", "verificationType", type);
   }

   static void saveEnteredEmail(String email) {
      PrefsStore.putString("lastEnteredData", "enteredEmail", email);
   }

   static void saveEnteredName(String fullName) {
      PrefsStore.putString("lastEnteredData", "enteredName", fullName);
   }

   static void saveEnteredPassword(String password) {
      PrefsStore.putString("lastEnteredData", "enteredPass", password);
   }

   static void saveEnteredPhone(String phone) {
      PrefsStore.putString("lastEnteredData", "enteredPhone", phone);
   }

   static void requestCodeFor(ConnectDialog context, String identity, boolean resetPassword) {
      context.sendVerificationRequest(identity, resetPassword);
   }

   static void saveEnteredCountryCode(int countryCode) {
      PrefsStore.putInt("lastEnteredData", "enteredCountryCode", countryCode);
   }

   public static void clearEnteredData() {
      // Only lastEnteredData keys are removed; the per-dialog email and phone prefs stay.
      PrefsStore.clearKeys(PrefsStore.getSessionPrefs("lastEnteredData"),
            new String[]{"enteredEmail", "friendInviteId", "enteredPhone", "enteredCountryCode", "enteredName", "enteredPass", "verificationType", "codeExpirationTime", "sendSMSTimeId"});
   }

   public static void showMessageResource(Context context, int titleResId, int messageResId) {
      showMessage(context, titleResId, context.getString(messageResId), 0, null);
   }

   void clearDataAndDismiss() {
      // Clears saved progress first and then closes the chain; subclass overrides notify callbacks
      // before calling this.
      clearEnteredData();
      this.dismissChain();
   }

   void showChildDialog(final ConnectDialog dialog) {
      // The new dialog is submitted first and the current chain is closed 200 ms later on the main
      // handler.
      DialogUtils.submit(dialog);
      BaseApplication.mainHandler.postDelayed(new Runnable() {
         @Override
         public void run() {
            ConnectDialog.this.dismissChain();
         }
      }, 200L);
   }

   void dismissSafely() {
      try {
         // The recursion dismisses the root first and works back down to this dialog.
         if (this.parentDialog != null) {
            this.parentDialog.dismissSafely();
         }

         this.dismiss();
      } catch (IllegalArgumentException e) {
         // A null message or one ending in not attached to window manager is ignored because the
         // window is already gone; any other IllegalArgumentException goes to
         // Assert.checkThrowable.
         String message = e.getMessage();
         if (message == null || message.endsWith("not attached to window manager")) {
            return;
         }

         Assert.checkThrowable(e);
      }

   }

   void confirmClose() {
      Context context = this.getContext();
      // With entered data the user must confirm the discard; choosing cancel in that prompt keeps
      // both the data and the dialog.
      if (hasEnteredData()) {
         ToolbarDialog.createDialogWithMessage(context, 0, context.getString(R.string.discardChangesMessage), R.string.discard, new Runnable() {
            @Override
            public void run() {
               ConnectDialog.this.onDiscardConfirmed();
            }
         }, R.string.cancel);
      } else {
         this.clearDataAndDismiss();
      }

   }

   void dismissChain() {
      // Recurses to the root; a dialog with no parent, including the root, is not dismissed here.
      if (this.parentDialog != null) {
         this.parentDialog.dismissChain();
         this.dismiss();
      }

   }

   public Activity getActivity() {
      // Null when no account manager is set.
      return this.accountHost == null ? null : this.accountHost.getActivity();
   }

   public AccountManager2 getClient() {
      return this.accountHost;
   }

   ConnectDialog getRootDialog() {
      // Follows parentDialog up to the dialog that has none.
      return this.parentDialog != null ? this.parentDialog.getRootDialog() : this;
   }

   protected String getFieldText(int idRes) {
      return ((EditText)this.findViewById(idRes)).getText().toString();
   }

   void handleError(ApiErrorCode errorCode) {
      // clientError gets its own message; every other code is shown as the error prefix and the
      // code.
      if (errorCode == ApiErrorCode.clientError) {
         this.showErrorMessage(R.string.clientError);
      } else {
         this.showErrorCodeMessage(errorCode);
      }

   }

   protected void showErrorMessage(int messageId) {
      this.showDialogMessage(0, this.getContext().getString(messageId), 0, null);
   }

   protected void showMessageWithAction(int messageId, int actionId, Runnable action) {
      this.showDialogMessage(0, this.getContext().getString(messageId), actionId, action);
   }

   protected void showErrorCodeMessage(ApiErrorCode errorCode) {
      this.showDialogMessage(0, this.getContext().getString(R.string.errorPrefix) + ":" + errorCode, 0, null);
   }

   protected void requestCodeLater(final String identity, final boolean resetPassword) {
      NetworkActionRunner.executeWithConnection(this.getActivity(), new NetworkActionRunner.NetworkAction() {
         @Override
         public void execute() {
            ConnectDialog.requestCodeFor(ConnectDialog.this, identity, resetPassword);
         }
      });
   }

   protected void handleRequestError(String identity, ApiException e, boolean async) {
      ApiErrorCode errorCode = ApiResult.toErrorCode(e);
      // A null code means the request went through, so a request sent notice is shown.
      if (errorCode == null) {
         this.showErrorResource(R.string.requestSent);
      } else if (errorCode.in(new ApiErrorCode[]{ApiErrorCode.tooManyResendValidationRequests, ApiErrorCode.tooManyResetPasswordRequests, ApiErrorCode.tooManyResetPasswordAttempts})) {
         this.showErrorMessage(R.string.tooManyRequests);
      } else {
         // Other codes are shown only when async is false.
         if (!async) {
            this.handleError(errorCode);
         }

      }
   }

   public void onReady() {
   }

   protected void showErrorResource(int messageId) {
      this.showDialogMessage(0, this.getContext().getString(messageId), 0, null);
   }

   /**
    * Empty hook; PhoneVerificationSmsDialog calls it on the root after a successful verification.
    */
   public void onResumed() {
   }

   @Override
   public void show() {
      // Any failure to show is swallowed, and the tracking log still runs afterwards.
      try {
         super.show();
      } catch (Throwable e) {
      }

      this.trackAction();
   }

   protected boolean validateFilled(int messageId, int... fields) {
      // Stops at the first empty field in the given order and shows messageId once; an empty
      // fields array passes.
      for (int fieldId : fields) {
         if (((EditText)this.findViewById(fieldId)).getText().toString().isEmpty()) {
            this.showErrorMessage(messageId);
            return false;
         }
      }

      return true;
   }

   protected void applySecureFlag() {
      // FLAG_SECURE is set only when screenshots are not allowed and the window exists.
      if (!FeatureFlags.allowScreenshots) {
         Window window = this.getWindow();
         if (window != null) {
            window.setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
         }
      }

   }

   public void showDialogMessage(int titleResId, String message, int actionResId, Runnable onPressed) {
      showMessage(this.getContext(), titleResId, message, actionResId, onPressed);
   }
}
