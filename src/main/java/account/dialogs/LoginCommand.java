package account.dialogs;

import app.auth2.AccountManager2;

/**
 * Opens the password reset form over parent, filled with the given e-mail address or phone number.
 */
class LoginCommand implements Runnable {
    private final AccountManager2 accountManager;
    private final ConnectDialog parent;
    private final String source;
    private final CharSequence account;
    private ForgotPasswordDialog dialog;

    LoginCommand(AccountManager2 accountManager, ConnectDialog parent, String source) {
        this(accountManager, parent, source, null);
    }

    LoginCommand(AccountManager2 accountManager, ConnectDialog parent, String source, CharSequence account) {
        this.accountManager = accountManager;
        this.parent = parent;
        this.source = source;
        this.account = account;
    }

    /**
     * The form this command opened, null before it ran.
     */
    ForgotPasswordDialog getDialog() {
        return dialog;
    }

    @Override
    public void run() {
        dialog = new ForgotPasswordDialog(accountManager, parent, source, account);
        parent.showChildDialog(dialog);
    }
}
