package account.dialogs;

import app.dialogs.DialogUtils;
import app.auth2.AccountManager2;

/**
 * Opens the step that takes the password reset code sent to phone, over the form the given
 * LoginCommand opened; it must run after that command.
 */
class LoginTokenCommand implements Runnable {
    private final AccountManager2 accountManager;
    private final LoginCommand login;
    private final String source;
    private final String phone;

    LoginTokenCommand(AccountManager2 accountManager, LoginCommand login, String source, String phone) {
        this.accountManager = accountManager;
        this.login = login;
        this.source = source;
        this.phone = phone;
    }

    @Override
    public void run() {
        DialogUtils.submit(new ForgotPasswordSmsDialog(accountManager, login.getDialog(), source, phone));
    }
}
