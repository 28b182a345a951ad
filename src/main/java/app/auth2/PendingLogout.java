/*
 * Finishes a logout that waits for login. AccountManager2.afterLogout registers it as an
 * application login-events listener, and onDone posts the completion through ThreadHelper. There
 * it unregisters itself, closes settings, possibly reopening login for the remembered account, and
 * runs the follow-up in the background.
 */
package app.auth2;

import app.context.BaseApplication;
import app.util.BackgroundExecutor;
import app.login.LoginService;
import app.util.ThreadHelper;

class PendingLogout implements LoginService.LoginEvents {

    final AccountManager2 accountManager;
    final boolean showLogin;
    final String accountName;
    final Runnable afterLogout;

    PendingLogout(AccountManager2 accountManager, boolean showLogin, String accountName, Runnable afterLogout) {
        this.accountManager = accountManager;
        this.showLogin = showLogin;
        this.accountName = accountName;
        this.afterLogout = afterLogout;
    }

    private void complete(boolean showLogin, String accountName, Runnable afterLogout) {
        // Unregistered first, so that a later onDone does not run this again.
        BaseApplication.getComponent().removeListener(this);
        accountManager.closeSettings(showLogin, accountName);
        BackgroundExecutor.execute(afterLogout);
    }

    @Override
    public void onDone() {
        ThreadHelper.instance.post(accountManager, () -> complete(showLogin, accountName, afterLogout));
    }
}
