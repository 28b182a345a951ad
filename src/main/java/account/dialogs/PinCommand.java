package account.dialogs;

import android.content.DialogInterface;

import app.auth2.AccountManager2;

/**
 * Opens the sign-in form with e-mail address (or phone number) and password over parent, filled
 * with accountName when one is given.
 */
class PinCommand implements Runnable {
    private final AccountManager2 accountManager;
    private final ConnectDialog parent;
    private final String source;
    private final String accountName;
    private final DialogInterface.OnDismissListener onDismiss;

    PinCommand(AccountManager2 accountManager, ConnectDialog parent, String source, String accountName,
               DialogInterface.OnDismissListener onDismiss) {
        this.accountManager = accountManager;
        this.parent = parent;
        this.source = source;
        this.accountName = accountName;
        this.onDismiss = onDismiss;
    }

    @Override
    public void run() {
        parent.showChildDialog(new CustomSignInDialog(accountManager, parent, source, accountName, onDismiss));
    }
}
