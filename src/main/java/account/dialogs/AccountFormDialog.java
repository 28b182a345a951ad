/*
 * Public abstract base that only forwards its constructor arguments, in the same order, to
 * ConnectDialog.
 */
package account.dialogs;

import app.auth2.AccountManager2;

public abstract class AccountFormDialog extends ConnectDialog {
   public AccountFormDialog(AccountManager2 accountManager, String trackingName, int titleResId, boolean allowBackButton, ConnectDialog dlg) {
      super(accountManager, trackingName, titleResId, allowBackButton, dlg);
   }
}
