/*
 * Keeps the session's API token in memory and in the Android account, with account work done on a
 * single background thread. Each async operation first posts to the main thread. There, when
 * refreshing is set or the authenticator is disabled, it answers from memory. Otherwise it
 * schedules a timeout that grows with generation and hands the work to the executor. A per-call
 * done flag lets only the first of the success post and the timeout finish the request. The
 * timeout also sets refreshing, which the cachedToken delegate treats as a cue to clear global
 * account data. TokenCache exposes these functions as static methods.
 */
package account.session

import app.context.BaseApplication
import app.context.BaseApplication.mainHandler
import app.auth2.AccountManager2
import app.auth2.FeatureFlags
import com.fenlerel.connect.client.R
import com.fenlerel.connect.client.connect.ApiTokenAndExpiration
import com.fenlerel.connect.common.beans.UserProfile
import java.util.concurrent.Executor
import java.util.concurrent.Executors
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/**
 * Rises by one when a request starts and falls by one when it finishes, never below 0. The cap at
 * Long.MAX_VALUE / 5000 keeps the 5_000 * generation delay from overflowing.
 */
private var generation = 0L

/**
 * Volatile because the cachedToken delegate reads it on the executor thread as well as on the main
 * thread.
 */
@Volatile
private var refreshing = false

/**
 * One thread runs the account work, one task at a time in submission order; it is created on first
 * use.
 */
private val executorHolder = lazy { Executors.newSingleThreadExecutor() }

var cachedToken: ApiTokenAndExpiration? by CachedTokenDelegate()

// Posts every pending callback to the main thread and empties the collection.
fun flushPending(pending: MutableCollection<Runnable>) = pending.postAll()

/**
 * Posts before clearing, so each runnable runs later on the main thread, after the collection is
 * already empty.
 */
private fun MutableCollection<Runnable>.postAll() {
    forEach { mainHandler.post(it) }
    clear()
}

fun isRefreshing() = refreshing

fun setRefreshing(value: Boolean) {
    refreshing = value
}

fun incrementGeneration(): Long {
    // Same step as the inline increments below: 0 becomes 1, and the value stops at Long.MAX_VALUE
    // / 5000.
    generation = (generation + 1).coerceIn(1, Long.MAX_VALUE / 5000)
    return generation
}

fun decrementGeneration(): Long {
    // A value of 0 is first raised to 1, so the result never drops below 0; 3 becomes 2.
    generation = generation.coerceIn(1, Long.MAX_VALUE / 5000) - 1
    return generation
}

fun getExecutor(): Executor = executorHolder.value

// True when the flag asks to ignore the account authenticator or the app does not enable it;
// any failure while checking counts as disabled.
fun isAuthenticatorDisabled() =
    try {
        !(!FeatureFlags.isEnabled("is-account-authenticator-ignored") &&
            BaseApplication.getInstance().resources.getBoolean(R.bool.account_authenticator_enabled))
    } catch (e: Throwable) {
        true
    }

/**
 * Refreshes the authenticator account for [connect] on the executor. If the work does not
 * finish within a delay that grows with each overlapping request, the token source is marked
 * as timed out and [callback] runs on the main thread.
 */
fun requestRefresh(
    connect: AccountManager2,
    callback: Runnable,
): Boolean {
    // Only the first of the timeout and the success post completes the request; both read and
    // write this flag on the main thread.
    var done = false

    val dispatch = Runnable {
        if (done) return@Runnable
        done = true
        // Reached on timeout, on a worker failure, or when the executor rejects the task; setting
        // refreshing makes later requests skip the account and answer from memory.
        refreshing = true
        callback.run()
        generation = generation.coerceIn(1, Long.MAX_VALUE / 5000) - 1
    }

    // The returned Boolean only says whether the work was queued on the main handler, not whether
    // the refresh succeeded.
    return mainHandler.post {
        // These early exits schedule no timeout and leave generation unchanged.
        if (isRefreshing()) return@post callback.run()
        if (isAuthenticatorDisabled()) return@post callback.run()

        // With no other request in flight, generation goes from 0 to 1 and the timeout fires after
        // 5 s; a second overlapping request raises it to 2 and waits 10 s.
        generation = (generation + 1).coerceIn(1, Long.MAX_VALUE / 5000)
        mainHandler.postDelayed(dispatch, 5_000 * generation)
        try {
            getExecutor().execute {
                try {
                    AccountsUpdateListener.register()
                    // callback is handed to syncAccount; the success post below does not run it
                    // itself.
                    defaultAccountManager().syncAccount(connect, callback)
                    // Cancelling first stops a pending timeout; if the timeout already ran, done
                    // is true and the post below returns at once.
                    mainHandler.removeCallbacks(dispatch)
                    mainHandler.post {
                        if (done) return@post
                        done = true
                        generation = generation.coerceIn(1, Long.MAX_VALUE / 5000) - 1
                    }
                } catch (e: Throwable) {
                    // A failure is handled like a timeout, only without the wait.
                    mainHandler.removeCallbacks(dispatch)
                    mainHandler.post(dispatch)
                }
            }
        } catch (e: Throwable) {
            // The executor rejected the task: cancel the timeout and run it right away.
            mainHandler.removeCallbacks(dispatch)
            dispatch.run()
        }
    }
}

/**
 * Delivers the cached token, or the one stored with the account, to [callback] on the main thread.
 */
fun getToken(callback: (ApiTokenAndExpiration?) -> Unit): Boolean {
    var done = false

    val dispatch = Runnable {
        if (done) return@Runnable
        done = true
        // refreshing is set before cachedToken is read so the delegate sees the switch to true. It
        // may then load the saved credential when memory is empty, and it clears global account
        // data.
        refreshing = true
        val cachedToken = cachedToken
        generation = generation.coerceIn(1, Long.MAX_VALUE / 5000) - 1
        callback(cachedToken)
    }

    return mainHandler.post {
        // Answers from memory straight away, without consulting the account.
        if (isRefreshing()) return@post callback(cachedToken)
        if (isAuthenticatorDisabled()) return@post callback(cachedToken)

        generation = (generation + 1).coerceIn(1, Long.MAX_VALUE / 5000)
        mainHandler.postDelayed(dispatch, 5_000 * generation)
        try {
            getExecutor().execute {
                try {
                    AccountsUpdateListener.register()
                    val am = defaultAccountManager()
                    val account = am.findAccount()
                    val cachedToken = cachedToken
                    // The in-memory token wins; the account's stored token is read only when
                    // memory is empty, and a missing account gives null.
                    val token = cachedToken ?: account?.let { am.readToken(it) }
                    mainHandler.removeCallbacks(dispatch)
                    // Only the first of the result and the timeout reaches the callback.
                    mainHandler.post {
                        if (done) return@post
                        done = true
                        generation = generation.coerceIn(1, Long.MAX_VALUE / 5000) - 1
                        callback(token)
                    }
                } catch (e: Throwable) {
                    mainHandler.removeCallbacks(dispatch)
                    mainHandler.post(dispatch)
                }
            }
        } catch (e: Throwable) {
            // The executor rejected the task: cancel the timeout and run it right away.
            mainHandler.removeCallbacks(dispatch)
            dispatch.run()
        }
    }
}

/**
 * Stores [token] with the account, or clears the account when [token] is null.
 */
fun setTokenAsync(
    connect: AccountManager2,
    token: ApiTokenAndExpiration?,
    cache: Boolean,
    callback: (ApiTokenAndExpiration?) -> Unit,
): Boolean {

    var done = false

    val dispatch = Runnable {
        if (done) return@Runnable
        done = true
        // refreshing turns true before the write, so the setter keeps a non-null token in memory
        // only and clears global account data.
        refreshing = true
        cachedToken = token
        generation = generation.coerceIn(1, Long.MAX_VALUE / 5000) - 1
        callback(token)
    }

    return mainHandler.post {
        // While refreshing, only memory changes for a non-null token; the setter still persists a
        // null one.
        if (isRefreshing()) {
            cachedToken = token
            return@post callback(token)
        }
        // With the authenticator disabled and no refresh under way, the setter also persists the
        // token through AccountManager2.saveToken.
        if (isAuthenticatorDisabled()) {
            cachedToken = token
            return@post callback(token)
        }

        generation = (generation + 1).coerceIn(1, Long.MAX_VALUE / 5000)
        mainHandler.postDelayed(dispatch, 5_000 * generation)
        try {
            getExecutor().execute {
                try {
                    AccountsUpdateListener.register()
                    val am = defaultAccountManager()
                    val account = am.findAccount()
                    // A non-null token is saved to the account with the cache flag. Null signs the
                    // account out, passing the name and id from connect's current user; either may
                    // be null.
                    if (token != null) am.saveToken(account, token, cache)
                    else {
                        val apiToken = connect.currentUser?.tokenAndExpiration?.apiToken
                        am.signOut(
                            account, apiToken?.let { it.accountName() }, apiToken?.accountId, cache,
                        )
                    }
                    mainHandler.removeCallbacks(dispatch)
                    mainHandler.post {
                        if (done) return@post
                        done = true
                        generation = generation.coerceIn(1, Long.MAX_VALUE / 5000) - 1
                        callback(token)
                    }
                } catch (e: Throwable) {
                    mainHandler.removeCallbacks(dispatch)
                    mainHandler.post(dispatch)
                }
            }
        } catch (e: Throwable) {
            // The executor rejected the task: cancel the timeout and run it right away.
            mainHandler.removeCallbacks(dispatch)
            dispatch.run()
        }
    }
}

/**
 * Sets [profile] on the current token and stores it with the account.
 */
fun fetchProfileAsync(
    connect: AccountManager2,
    profile: UserProfile?,
    callback: (ApiTokenAndExpiration?) -> Unit,
): Boolean {
    var done = false

    val dispatch = Runnable {
        if (done) return@Runnable
        done = true
        refreshing = true
        val token = cachedToken
        // The profile is set on the token object in place; the reassignment routes it through the
        // setter so it can be persisted.
        token?.apiToken?.profile = profile
        cachedToken = token
        generation = generation.coerceIn(1, Long.MAX_VALUE / 5000) - 1
        callback(token)
    }

    return mainHandler.post {
        if (isRefreshing()) {
            val token = cachedToken

            token?.apiToken?.profile = profile
            cachedToken = token

            return@post callback(token)
        }

        if (isAuthenticatorDisabled()) {
            val token = cachedToken

            token?.apiToken?.profile = profile
            cachedToken = token

            return@post callback(token)
        }

        generation = (generation + 1).coerceIn(1, Long.MAX_VALUE / 5000)
        mainHandler.postDelayed(dispatch, 5_000 * generation)
        try {
            getExecutor().execute {
                try {
                    AccountsUpdateListener.register()
                    val am = defaultAccountManager()
                    val account = am.findAccount()
                    val cachedToken = cachedToken
                    // Falls back to the account's stored token when memory is empty; with neither,
                    // the account is signed out instead of updated.
                    val token = cachedToken ?: account?.let { am.readToken(it) }
                    if (token != null) {
                        token.apiToken.profile = profile
                        am.saveToken(account, token, true)
                    } else {
                        val apiToken = connect.currentUser?.tokenAndExpiration?.apiToken
                        am.signOut(account, apiToken?.let { it.accountName() }, apiToken?.accountId, true)
                    }
                    mainHandler.removeCallbacks(dispatch)
                    mainHandler.post {
                        if (done) return@post
                        done = true
                        generation = generation.coerceIn(1, Long.MAX_VALUE / 5000) - 1
                        callback(token)
                    }
                } catch (e: Throwable) {
                    mainHandler.removeCallbacks(dispatch)
                    mainHandler.post(dispatch)
                }
            }
        } catch (e: Throwable) {
            // The executor rejected the task: cancel the timeout and run it right away.
            mainHandler.removeCallbacks(dispatch)
            dispatch.run()
        }
    }
}

/**
 * Backs [cachedToken]: loads the stored token once and, when [isRefreshing] turns true,
 * falls back to the stored credential and clears the session.
 */
private class CachedTokenDelegate : ReadWriteProperty<Any?, ApiTokenAndExpiration?> {
    /**
     * lazy(this) locks on the delegate itself, the same monitor as getValue and setValue, so the
     * store is read only once.
     */
    private val tokenLoader = lazy(this) { token = AccountManager2.readTokenFromStore() }
    private var token: ApiTokenAndExpiration? = null
    /**
     * The refreshing value seen at the previous get or set; a change of refreshing is noticed only
     * on the next access to cachedToken.
     */
    private var lastRefreshing = false
    private fun ensureLoaded() = tokenLoader.value

    override fun getValue(thisRef: Any?, property: KProperty<*>): ApiTokenAndExpiration? = synchronized(this) {
        val cur = isRefreshing()
        // True on exactly one access after refreshing flips from false to true. For example,
        // refreshing values false, true, true at three accesses give false, true, false.
        val transitionedToTrue = !lastRefreshing && cur
        lastRefreshing = cur
        ensureLoaded()
        // The saved credential is parsed only when memory holds no token at that transition;
        // otherwise the in-memory token, possibly null, is returned.
        val resolved = if (token != null || !transitionedToTrue) token else {
            getSavedToken()?.parseToken()?.also { token = it }
        }
        // Cleared after the token is resolved, so the fallback read above happens first.
        if (transitionedToTrue) clearGlobalAccountData()
        return@synchronized resolved
    }

    override fun setValue(
        thisRef: Any?,
        property: KProperty<*>,
        value: ApiTokenAndExpiration?,
    ) = synchronized(this) {
        val cur = isRefreshing()
        val transitionedToTrue = !lastRefreshing && cur
        lastRefreshing = cur
        ensureLoaded()
        token = value
        // While refreshing, a non-null token is kept in memory only.
        if (value == null || !cur) AccountManager2.saveToken(token)
        if (transitionedToTrue) clearGlobalAccountData()
    }
}

/**
 * The token store above under the names the session code calls it by.
 */
object TokenCache {
    @JvmStatic
    fun store(
        connect: AccountManager2,
        token: ApiTokenAndExpiration?,
        cache: Boolean,
        callback: (ApiTokenAndExpiration?) -> Unit,
    ) = setTokenAsync(connect, token, cache, callback)

    @JvmStatic
    fun load(callback: (ApiTokenAndExpiration?) -> Unit) = getToken(callback)

    @JvmStatic
    fun updateProfile(
        connect: AccountManager2,
        profile: UserProfile?,
        callback: (ApiTokenAndExpiration?) -> Unit,
    ) = fetchProfileAsync(connect, profile, callback)

    /**
     * isEnabled and isSyncDisabled are exact opposites, both backed by isAuthenticatorDisabled.
     */
    @JvmStatic
    fun isEnabled() = !isAuthenticatorDisabled()

    @JvmStatic
    fun isSyncDisabled() = isAuthenticatorDisabled()

    /**
     * Fully qualified so the call reaches the top-level function instead of recursing into this
     * method; the same holds for the delegating methods below.
     */
    @JvmStatic
    fun isRefreshing() = account.session.isRefreshing()

    @JvmStatic
    fun setRefreshing(value: Boolean) = account.session.setRefreshing(value)

    @JvmStatic
    fun incrementGeneration() = account.session.incrementGeneration()

    @JvmStatic
    fun decrementGeneration() = account.session.decrementGeneration()

    @JvmStatic
    fun getExecutor() = account.session.getExecutor()

    @JvmStatic
    fun getCachedToken() = cachedToken

    @JvmStatic
    fun setCachedToken(token: ApiTokenAndExpiration?) {
        cachedToken = token
    }

    /**
     * Runs callback once the Android account has been synced with connect's session.
     */
    @JvmStatic
    fun resumePending(connect: AccountManager2, callback: Runnable) = PendingAuthCallbacks(connect, callback)
}
