/*
 * Base for dialogs that act on the current account; it passes its arguments to ConnectDialog with
 * the parent moved to the last position.
 */
package account.dialogs;

import app.auth2.AccountManager2;

abstract class AccountActionDialog extends ConnectDialog {
   AccountActionDialog(AccountManager2 accountManager, ConnectDialog parentDialog, String trackingName, int titleResId, boolean allowBackButton) {
      super(accountManager, trackingName, titleResId, allowBackButton, parentDialog);
   }

   /**
    * Dismisses this dialog and every ancestor through dismissSafely.
    */
   public void onDismissRequested() {
      this.dismissSafely();
   }

   void refreshAccountData() {
      this.getClient().getActivity();
   }

   void refreshAccountState() {
      this.getClient().getActivity();
   }

   void onPasswordChanged(String accountName, String password) {
      this.getClient().getActivity();
      this.onDismissRequested();
   }
}
