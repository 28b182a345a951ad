package account.dialogs;

import app.dialogs.DialogUtils;
import app.auth2.AccountManager2;

/**
 * Opens the step that takes the sign-up code sent to phone, titled titleRes, over the form the
 * given LinkCommand opened; it must run after that command.
 */
class SendLinkCommand implements Runnable {
    private final AccountManager2 accountManager;
    private final LinkCommand link;
    private final String source;
    private final int titleRes;
    private final String phone;

    SendLinkCommand(AccountManager2 accountManager, LinkCommand link, String source, int titleRes, String phone) {
        this.accountManager = accountManager;
        this.link = link;
        this.source = source;
        this.titleRes = titleRes;
        this.phone = phone;
    }

    @Override
    public void run() {
        DialogUtils.submit(new VerificationSmsDialog(accountManager, link.getDialog(), source, titleRes, phone));
    }
}
