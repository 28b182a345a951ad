/*
 * Resets account state through the application component when the accounts update reports no
 * accounts. Setup adds this listener through defaultAccountManager() and then registers
 * AccountChangeReceiver; if either step throws, the listener is removed and the error is rethrown.
 */
package account.session

import android.accounts.Account
import android.accounts.OnAccountsUpdateListener
import app.context.BaseApplication

object AccountsUpdateListener : OnAccountsUpdateListener {
    // Registers once; a failed setup removes the accounts listener again
    private val registration = lazy {
        val accountManager = defaultAccountManager()
        try {
            accountManager.addAccountsListener(this)
            AccountChangeReceiver.register()
        } catch (throwable: Throwable) {
            try {
                accountManager.removeAccountsListener(this)
            } catch (unregisterError: Throwable) {
                throwable.addSuppressed(unregisterError)
            }
            throw throwable
        }
    }

    fun register() {
        registration.value
    }

    override fun onAccountsUpdated(accounts: Array<Account?>) {
        if (!registration.isInitialized()) return

        // A non-empty list leaves state untouched, even if some accounts were removed.
        if (accounts.isEmpty()) {
            BaseApplication.getComponent().resetAccountState(null)
        }
    }
}
