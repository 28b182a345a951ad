/*
 * A Runnable that defers opening the e-mail sign-up form: the constructor only keeps its
 * arguments, and running it builds the dialog and hands it to parent.
 */
package account.dialogs;

import android.content.DialogInterface;

import app.auth2.AccountManager2;

/**
 * Opens the sign-up form for an e-mail address over parent.
 */
class SubscribeCommand implements Runnable {
    private final AccountManager2 accountManager;
    private final ConnectDialog parent;
    private final String source;
    private final boolean autoFill;
    private final DialogInterface.OnDismissListener onDismiss;

    SubscribeCommand(AccountManager2 accountManager, ConnectDialog parent, String source, boolean autoFill,
                     DialogInterface.OnDismissListener onDismiss) {
        this.accountManager = accountManager;
        this.parent = parent;
        this.source = source;
        this.autoFill = autoFill;
        this.onDismiss = onDismiss;
    }

    @Override
    public void run() {
        // Each run builds a new MailSignUpDialog rather than reusing one; autoFill and onDismiss
        // are passed to it as given.
        parent.showChildDialog(new MailSignUpDialog(accountManager, parent, source, autoFill, onDismiss));
    }
}
