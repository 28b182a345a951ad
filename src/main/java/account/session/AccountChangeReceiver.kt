/*
 * Spreads account changes through a custom broadcast: broadcastAccountsChanged sends the current
 * tokenKey() value, and onReceive resets account state through the application component when a
 * received value differs from its own. Registration also makes sure PasswordChangeReceiver is
 * registered, and it completes at most once. Until register() has succeeded, both sending and
 * receiving do nothing.
 */
package account.session

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import app.context.BaseApplication

object AccountChangeReceiver : BroadcastReceiver() {
    private const val ACTION_ACCOUNTS_CHANGED =
        "com.fenlerel.connect.client.auth.FENLEREL_ACCOUNTS_CHANGED"
    private const val KEY_TOKEN_KEYS = "com.fenlerel.connect.client.auth.TOKEN_KEYS"

    // Registers once; a failed setup undoes the receiver registration
    private val registration = lazy {
        try {
            BaseApplication.registerSafely(this, IntentFilter(ACTION_ACCOUNTS_CHANGED))
            PasswordChangeReceiver.ensureRegistered()
        } catch (throwable: Throwable) {
            try {
                BaseApplication.unregisterSafely(this)
            } catch (unregisterError: Throwable) {
                throwable.addSuppressed(unregisterError)
            }
            throw throwable
        }
    }

    /**
     * If the lazy setup throws, it does not count as initialized, so a later register() call tries
     * again.
     */
    fun register() {
        registration.value
    }

    fun broadcastAccountsChanged() {
        if (!registration.isInitialized()) return

        val intent = Intent(ACTION_ACCOUNTS_CHANGED).apply {
            putExtra(KEY_TOKEN_KEYS, tokenKey())
            // Packages in the stopped state do not receive this broadcast.
            flags = Intent.FLAG_EXCLUDE_STOPPED_PACKAGES
        }

        // This process's own receiver matches the filter too, but its tokenKey() normally equals
        // the sent value, so it does not reset itself.
        BaseApplication.getInstance().sendBroadcast(intent)
    }

    override fun onReceive(context: Context, intent: Intent) {
        if (!registration.isInitialized()) return

        val tokenKeys = intent.getStringExtra(KEY_TOKEN_KEYS)
        // Only a differing token-key prefix resets state; a missing extra counts as differing
        // unless tokenKey() returns null.
        if (tokenKeys != tokenKey()) {
            BaseApplication.getComponent().resetAccountState(null)
        }
    }
}
