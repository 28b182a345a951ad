/*
 * Lets the signed-in user change the password by entering the old one and the new one twice.
 * Submitting, from the button, Enter or the IME Done action, checks that all three fields are
 * filled and that both new entries match, then sends the change behind a progress dialog once a
 * connection is available. On success it dismisses the dialog, shows a password changed message
 * and broadcasts the change through PasswordChangeReceiver; a passwordDoesNotMatch reply shows a
 * wrong password message instead.
 */
package account.dialogs;

import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.fenlerel.connect.client.R;
import com.fenlerel.connect.client.utils.NetworkActionRunner;
import com.fenlerel.connect.client.utils.ProgressDialogWrapper;
import com.fenlerel.connect.common.io.ApiErrorCode;
import com.fenlerel.connect.common.io.ApiException;

import account.session.PasswordChangeReceiver;
import app.auth2.AccountManager2;
import app.result.ApiCall;
import app.result.ApiCallback;
import app.result.ApiResult;

public class ChangePasswordDialog extends AccountActionDialog {
   public ChangePasswordDialog(AccountManager2 accountManager) {
      super(accountManager, null, "DialogChangePassword", R.string.changePasswordTitle, true);
      // Sets FLAG_SECURE on the window unless FeatureFlags allows screenshots, keeping the
      // password fields out of screenshots.
      this.applySecureFlag();
      LayoutInflater.from(this.getContext()).inflate(R.layout.changePassword, this.getContentGroup());
      this.findViewById(R.id.changePasswordButton).setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            ChangePasswordDialog.this.submitForm();
         }
      });
      this.findViewById(R.id.cancelButton).setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            // Cancel closes only this dialog; nothing is saved or broadcast.
            ChangePasswordDialog.this.dismiss();
         }
      });
      ((EditText)this.findViewById(R.id.confirmPasswordInput)).setOnEditorActionListener(new TextView.OnEditorActionListener() {
         @Override
         public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
            // Key-up is ignored so one Enter press submits only once; Enter submits
            // on key-down.
            if (keyEvent != null) {
               if (keyEvent.getAction() == KeyEvent.ACTION_UP) {
                  return false;
               }

               if (keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                  ChangePasswordDialog.this.submitForm();
                  return true;
               }
            }

            // Without a key event, the IME Done action submits.
            if (actionId == EditorInfo.IME_ACTION_DONE) {
               ChangePasswordDialog.this.submitForm();
               return true;
            } else {
               return false;
            }
         }
      });
   }

   private void changePassword(final String oldPassword, final String newPassword) {
      ApiCall call = this.getClient().getCurrentUser().buildChangePassword(oldPassword, newPassword);
      ProgressDialogWrapper.wrapWithProgress(this.getContext(), call).execute(new ApiCallback() {
         @Override
         public void onResult(ApiException exception, boolean suppressErrorDialog) {
            // handleChangePasswordResult treats a null code as success.
            ChangePasswordDialog.this.handleChangePasswordResult(newPassword, ApiResult.toErrorCode(exception), suppressErrorDialog);
         }
      });
   }

   private void handleChangePasswordResult(final String newPassword, ApiErrorCode code, boolean suppressErrorDialog) {
      if (code == null) {
         // onPasswordChanged ends in the overridden onDismissRequested, so the dialog closes and
         // the confirmation is shown before the broadcast goes out.
         this.onPasswordChanged(this.getClient().getAccountName(), newPassword);
         PasswordChangeReceiver.INSTANCE.broadcastPasswordChange();
      } else if (code == ApiErrorCode.passwordDoesNotMatch) {
         this.showErrorMessage(R.string.wrongPassword);
      } else {
         // When suppressErrorDialog is true, errors other than a wrong old password are not shown
         // here.
         if (!suppressErrorDialog) {
            this.handleError(code);
         }

      }
   }

   private void submitForm() {
      // Each id must be an EditText; the first empty field stops the check with the
      // fill-all-fields message.
      if (this.validateFilled(R.string.fillAllFields, new int[]{R.id.oldPasswordInput, R.id.newPasswordInput, R.id.confirmPasswordInput})) {
         final String oldPassword = ((TextView)this.findViewById(R.id.oldPasswordInput)).getText().toString();
         final String newPassword = ((TextView)this.findViewById(R.id.newPasswordInput)).getText().toString();
         String confirmPassword = ((TextView)this.findViewById(R.id.confirmPasswordInput)).getText().toString();
         // Only the two new entries are compared locally; a wrong old password surfaces only
         // through the passwordDoesNotMatch reply.
         if (!newPassword.equals(confirmPassword)) {
            this.showErrorMessage(R.string.passwordsDoNotMatch);
         } else {
            // The action captures the values read now, so edits made while waiting for a
            // connection do not change the request.
            NetworkActionRunner.executeWithConnection(this.getActivity(), new NetworkActionRunner.NetworkAction() {
               @Override
               public void execute() {
                  ChangePasswordDialog.this.changePassword(oldPassword, newPassword);
               }
            });
         }

      }
   }

   @Override
   public void onDismissRequested() {
      super.onDismissRequested();
      // Runs after the dismissal, so the confirmation appears as a separate message dialog using
      // this dialog's context.
      this.showErrorResource(R.string.passwordChanged);
   }

   @Override
   public void show() {
      super.show();
      // Focus goes to the old password field only after super.show has run.
      View view = (EditText)this.findViewById(R.id.oldPasswordInput);
      if (view != null) {
         view.requestFocus();
      }

   }
}
