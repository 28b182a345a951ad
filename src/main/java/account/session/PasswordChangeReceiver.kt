/*
 * Relays a password change between processes. After ensureRegistered, broadcastPasswordChange
 * sends an intent tagged with this process's token key. onReceive in another registered process
 * then reruns the signed-in component with default arguments. Both methods do nothing until the
 * lazy registration has completed.
 */
package account.session

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import app.context.BaseApplication

object PasswordChangeReceiver : BroadcastReceiver() {
    private const val ACTION_PASSWORD_CHANGED = "com.fenlerel.connect.client.auth.FENLEREL_PASSWORD_CHANGED"
    private const val EXTRA_TOKEN_KEYS = "com.fenlerel.connect.client.auth.TOKEN_KEYS"

    /**
     * The lazy stays uninitialized if registration throws, so a later ensureRegistered call tries
     * again.
     */
    private val registration = lazy {
        try {
            BaseApplication.registerSafely(
                this,
                IntentFilter(ACTION_PASSWORD_CHANGED),
            )
        } catch (e: Throwable) {
            // Undo a partial registration before rethrowing.
            try {
                BaseApplication.unregisterSafely(this)
            } catch (unregisterError: Throwable) {
                e.addSuppressed(unregisterError)
            }
            throw e
        }
    }

    fun ensureRegistered() {
        registration.value
    }

    fun broadcastPasswordChange() {
        if (!registration.isInitialized()) return
        // FLAG_EXCLUDE_STOPPED_PACKAGES keeps the broadcast from reaching stopped packages.
        BaseApplication.getInstance().sendBroadcast(
            Intent(ACTION_PASSWORD_CHANGED)
                .putExtra(EXTRA_TOKEN_KEYS, tokenKey())
                .setFlags(Intent.FLAG_EXCLUDE_STOPPED_PACKAGES)
        )
    }

    override fun onReceive(context: Context, intent: Intent) {
        if (!registration.isInitialized()) return
        // Ignore the broadcast this process sent itself.
        if (intent.getStringExtra(EXTRA_TOKEN_KEYS) == tokenKey()) return
        if (BaseApplication.getComponent().isSignedIn())
            BaseApplication.getComponent().runWithDefaults(false, false, null, true)
    }
}
