package account.dialogs;

import app.auth2.AccountManager2;

/**
 * Opens the sign-up form for a phone number over parent.
 */
class LinkCommand implements Runnable {
    private final AccountManager2 accountManager;
    private final ConnectDialog parent;
    private final String source;
    private final boolean startWithError;
    private SignUpWithPhoneDialog dialog;

    LinkCommand(AccountManager2 accountManager, ConnectDialog parent, String source, boolean startWithError) {
        this.accountManager = accountManager;
        this.parent = parent;
        this.source = source;
        this.startWithError = startWithError;
    }

    /**
     * The form this command opened, null before it ran.
     */
    SignUpWithPhoneDialog getDialog() {
        return dialog;
    }

    @Override
    public void run() {
        dialog = new SignUpWithPhoneDialog(accountManager, parent, source, startWithError);
        parent.showChildDialog(dialog);
    }
}
