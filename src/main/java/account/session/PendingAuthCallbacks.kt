/*
 * Coalesces refresh requests: each call queues its runnable and returns the first requestRefresh
 * result until clearPending, run as the refresh callback, resets it and posts the queue.
 */
package account.session

import app.auth2.AccountManager2

object PendingAuthCallbacks : (AccountManager2, Runnable?) -> Boolean {
    private var cachedResult: Boolean? = null

    private val pending = ArrayList<Runnable>()

    private fun clearPending() {
        cachedResult = null
        flushPending(pending)
    }

    override fun invoke(connect: AccountManager2, runnable: Runnable?): Boolean {
        runnable?.let(pending::add)
        return cachedResult ?: requestRefresh(connect, ::clearPending).also {
            cachedResult = it
        }
    }
}
