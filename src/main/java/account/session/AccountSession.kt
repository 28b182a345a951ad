/*
 * Keeps the app's session in step with an Android system account of the app's own account type.
 * The account's user data holds an account id, a JSON set of token keys, and one serialized token
 * under each key, while SessionStore.GLOBAL mirrors the account id, the authenticator package and
 * the token. syncAccount compares the system account, the current AccountManager2 user and that
 * stored copy, then saves, restores, refreshes or signs out, and ends by running the callback.
 * When only stored tokens are left, resumeTokenCheck tries them key by key, and postWithRetry and
 * postWithRetryList move each step between the main handler and TokenCache's executor under a
 * timeout.
 */
package account.session

import android.accounts.Account
import android.accounts.AccountManager
import android.accounts.AuthenticatorDescription
import android.accounts.OnAccountsUpdateListener
import android.content.Context
import android.os.Bundle
import android.os.Handler
import app.context.BaseApplication
import app.auth2.AccountManager2
import app.auth2.EventOptions as LogoutOptions
import app.result.ApiResult
import com.fenlerel.connect.client.R
import com.fenlerel.connect.client.connect.ApiTokenAndExpiration
import com.fenlerel.connect.client.utils.ConnectLog
import com.fenlerel.connect.common.beans.ApiToken
import com.fenlerel.connect.common.beans.UserProfile
import com.fenlerel.connect.common.io.ApiException
import com.fenlerel.connect.common.io.CommandServer
import app.util.Assert
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * These are user-data keys on the system account. ACCOUNT_ID_KEY and
 * AUTHENTICATOR_PACKAGE_NAME_KEY are also used as keys in SessionStore, and TOKENS_TAG holds the
 * JSON set of token keys.
 */
private const val ACCOUNT_ID_KEY = "com.fenlerel.connect.client.auth.ACCOUNT_ID"
private const val AUTHENTICATOR_PACKAGE_NAME_KEY = "com.fenlerel.connect.client.auth.AUTHENTICATOR_PACKAGE_NAME"
private const val TOKENS_TAG = "com.fenlerel.connect.client.auth.TOKEN_KEYS"

fun getSavedToken(): String? {
    // Any Throwable while reading the store becomes null, so callers only ever see a token or
    // null.
    return try {
        SessionStore.GLOBAL.savedToken
    } catch (t: Throwable) {
        null
    }
}

fun ApiToken.accountName(): String {
    return profile.accountName()
}

fun UserProfile.accountName(): String {
    // The email is used only when hasEmail is true and it is non-empty. For example, hasEmail
    // false with an email set still gives the resource default name.
    val email = if (hasEmail) email else null
    if (!email.isNullOrEmpty()) {
        return email
    }
    return defaultAccountName()
}

/**
 * The thread assertion runs after the system call has returned, and every AlsoAssertThread wrapper
 * below follows this pattern.
 */
private fun AccountManager.getAccountsByTypeAlsoAssertThread(type: String): Array<Account> =
    getAccountsByType(type).also { Assert.assertThread(ThreadGuard.current()) }

private val Context.accountManagerAlsoAssertThread: AccountManager
    get() = AccountManager.get(this).also { Assert.assertThread(ThreadGuard.current()) }

private var SessionStore.savedAuthenticatorPackageName: String?
    get() = getString(AUTHENTICATOR_PACKAGE_NAME_KEY)
    set(value) {
        putString(AUTHENTICATOR_PACKAGE_NAME_KEY, value)
    }

private val AccountManager.authenticatorTypesAlsoAssertThread: Array<AuthenticatorDescription>
    get() = authenticatorTypes.also { Assert.assertThread(ThreadGuard.current()) }

fun defaultAccountName(): String =
    BaseApplication.getStringById(R.string.default_account_name)

fun accountType(): String =
    BaseApplication.getStringById(R.string.account_type)

fun AccountManager.getAccounts(): Array<Account> {
    // Only accounts of this app's account type are listed.
    return getAccountsByTypeAlsoAssertThread(accountType())
}

fun AccountManager.findAuthenticator(): AuthenticatorDescription? {
    // The first authenticator whose type equals accountType() wins, and the result is null when
    // none is installed.
    for (description in authenticatorTypesAlsoAssertThread) {
        if (description.type == accountType()) {
            return description
        }
    }
    return null
}

fun AccountManager.readToken(account: Account, key: String = tokenKey()): ApiTokenAndExpiration? {
    // The default key is this app's tokenKey(). The result is null when the user data is unset or
    // does not parse.
    return readRawToken(account, key)?.parseToken()
}

private var SessionStore.savedToken: String?
    get() = getString(tokenKey())
    set(value) {
        putString(tokenKey(), value)
    }

fun tokenKey(): String {
    // The key is a fixed prefix plus this app's package name, so apps with different package names
    // keep separate token entries on one account.
    return "com.fenlerel.connect.client.auth." + BaseApplication.getInstance().packageName
}

fun AccountManager.readTokenKeys(account: Account): MutableSet<String>? {
    // The result is null when TOKENS_TAG is unset or is not a valid JSON string set, which callers
    // treat the same as having no keys.
    return readRawTokenKeys(account)?.parseTokenKeys()
}

private fun AccountManager.readRawTokenKeys(account: Account): String? =
    getUserDataAlsoAssertThread(account, TOKENS_TAG)

private fun AccountManager.readRawToken(account: Account, key: String): String? =
    getUserDataAlsoAssertThread(account, key)

private fun AccountManager.getUserDataAlsoAssertThread(account: Account, key: String): String? =
    getUserData(account, key).also { Assert.assertThread(ThreadGuard.current()) }

// True when an authenticator package was saved and the installed authenticator comes from another package.
fun AccountManager.needsReauth(): Boolean {
    val packageName = SessionStore.GLOBAL.savedAuthenticatorPackageName
    // If no matching authenticator is installed, findAuthenticator gives null, so any saved
    // package name counts as a change.
    if (packageName != null && packageName != findAuthenticator()?.packageName) {
        return true
    }
    return false
}

// Resumes from the account's token keys on a worker thread; the callback runs anyway once the timeout passes.
private fun postWithRetry(connect: AccountManager2, account: Account, callback: Runnable): Boolean =
    BaseApplication.mainHandler.post {
        // When sync is disabled or a refresh is already flagged, the callback runs directly with
        // no timeout or worker.
        if (!TokenCache.isSyncDisabled() && !TokenCache.isRefreshing()) {
            // done is only read and written on the main handler, by the timeout and by the posted
            // completion block, so whichever of the two runs first takes effect and the other does
            // nothing.
            var done = false
            val timeout = Runnable {
                if (!done) {
                    done = true
                    // Setting refreshing here sends later postWithRetry calls straight to the else
                    // branch until something clears the flag.
                    TokenCache.setRefreshing(true)
                    callback.run()
                    TokenCache.decrementGeneration()
                }
            }
            // The delay scales with the generation count, so if incrementGeneration returns 2 the
            // callback is forced after 10000 ms.
            BaseApplication.mainHandler.postDelayed(timeout, TokenCache.incrementGeneration() * 5000L)
            try {
                TokenCache.getExecutor().execute {
                    try {
                        AccountsUpdateListener.register()
                        defaultAccountManager().fetchTokenKeysAndResume(connect, account, callback)
                        // The timeout is cancelled once the worker call returns, and the
                        // generation is decremented exactly once on the main thread.
                        BaseApplication.mainHandler.removeCallbacks(timeout)
                        BaseApplication.mainHandler.post {
                            if (!done) {
                                done = true
                                TokenCache.decrementGeneration()
                            }
                        }
                    } catch (t: Throwable) {
                        // On a worker failure the timeout is posted to run at once, so the
                        // callback still runs on the main thread.
                        BaseApplication.mainHandler.removeCallbacks(timeout)
                        BaseApplication.mainHandler.post(timeout)
                    }
                }
            } catch (t: Throwable) {
                // If the executor refuses the task, the timeout runs here on the main thread.
                BaseApplication.mainHandler.removeCallbacks(timeout)
                timeout.run()
            }
        } else {
            callback.run()
        }
    }

// Tries the given token key on a worker thread; the callback runs anyway once the timeout passes.
private fun postWithRetryList(
    connect: AccountManager2,
    account: Account,
    tokenKeys: List<String>,
    index: Int,
    callback: Runnable
): Boolean =
    BaseApplication.mainHandler.post {
        // The same timeout handshake as postWithRetry, except that the worker resumes the key list
        // at the given index instead of reading the keys again.
        if (!TokenCache.isSyncDisabled() && !TokenCache.isRefreshing()) {
            var done = false
            val timeout = Runnable {
                if (!done) {
                    done = true
                    TokenCache.setRefreshing(true)
                    callback.run()
                    TokenCache.decrementGeneration()
                }
            }
            BaseApplication.mainHandler.postDelayed(timeout, TokenCache.incrementGeneration() * 5000L)
            try {
                TokenCache.getExecutor().execute {
                    try {
                        AccountsUpdateListener.register()
                        defaultAccountManager().resumeTokenCheck(connect, account, tokenKeys, index, callback)
                        BaseApplication.mainHandler.removeCallbacks(timeout)
                        BaseApplication.mainHandler.post {
                            if (!done) {
                                done = true
                                TokenCache.decrementGeneration()
                            }
                        }
                    } catch (t: Throwable) {
                        BaseApplication.mainHandler.removeCallbacks(timeout)
                        BaseApplication.mainHandler.post(timeout)
                    }
                }
            } catch (t: Throwable) {
                BaseApplication.mainHandler.removeCallbacks(timeout)
                timeout.run()
            }
        } else {
            callback.run()
        }
    }

private fun AccountManager.removeAccountExplicitlyAlsoAssertThread(account: Account): Boolean =
    removeAccountExplicitly(account).also { Assert.assertThread(ThreadGuard.current()) }

private fun AccountManager.removeOnAccountsUpdatedListenerAlsoAssertThread(listener: OnAccountsUpdateListener) =
    removeOnAccountsUpdatedListener(listener).also { Assert.assertThread(ThreadGuard.current()) }

fun AccountManager.removeAccountsListener(listener: OnAccountsUpdateListener) {
    removeOnAccountsUpdatedListenerAlsoAssertThread(listener)
}

fun AccountManager.signOut(account: Account?, name: String?, accountId: String?, keepAccount: Boolean) {
    // A null name or accountId matches any account.
    if (account != null && (name == null || name == account.name)
        && (accountId == null || accountId == getAccountId(account))
    ) {
        // keepAccount only drops this app's token through updateToken, which also removes its key
        // and clears the store, while the other branch deletes the whole account.
        if (keepAccount) {
            updateToken(account, null)
        } else {
            removeAccountExplicitlyAlsoAssertThread(account)
            SessionStore.GLOBAL.clearAccountData()
        }
    } else {
        // If nothing matches, the system account is left alone and only the mirrored store is
        // cleared.
        SessionStore.GLOBAL.clearAccountData()
    }
    // The cached token is cleared on every path.
    TokenCache.setCachedToken(null)
}

fun AccountManager.removeTokenKey(account: Account, key: String): Boolean {
    // The result is false, with nothing written, when the key list is missing or does not contain
    // the key.
    val tokenKeys = readTokenKeys(account) ?: return false
    if (!tokenKeys.remove(key)) {
        return false
    }
    // Removing the last key writes null instead of an empty JSON set. For example, keys {a} minus
    // a clears TOKENS_TAG.
    writeTokenKeys(account, if (tokenKeys.isEmpty()) null else tokenKeys)
    return true
}

private fun AccountManager.createAccount(
    oldAccount: Account?,
    name: String,
    accountId: String,
    tokenAndExpiration: ApiTokenAndExpiration
): Boolean {
    val tokenKey = tokenKey()
    // If serializing either the key list or the token fails, no account is created.
    val tokenKeys = mutableSetOf(tokenKey).serializeTokenKeys() ?: return false
    val token = tokenAndExpiration.serialize() ?: return false
    val account = Account(name, accountType())
    val userData = Bundle()
    userData.putString(ACCOUNT_ID_KEY, accountId)
    userData.putString(TOKENS_TAG, tokenKeys)
    userData.putString(tokenKey, token)
    // The account id, key list and token are written in the same call that adds the account. The
    // result is false if the account already exists or the add fails.
    if (!addAccountExplicitlyAlsoAssertThread(account, null, userData)) {
        return false
    }
    // The old account is removed only after the new one was added, so a failed add leaves it in
    // place.
    if (oldAccount != null) {
        removeAccountExplicitlyAlsoAssertThread(oldAccount)
    }
    setAccountData(accountId, token)
    TokenCache.setCachedToken(null)
    AccountEvents.onAccountCreated()
    return true
}

private fun AccountManager.setAccountData(accountId: String, token: String): SessionStore =
    SessionStore.GLOBAL!!.apply {
        savedAccountId = accountId
        savedAuthenticatorPackageName = findAuthenticator()?.packageName
        savedToken = token
    }

fun AccountManager.saveToken(account: Account?, value: ApiTokenAndExpiration, onlyExisting: Boolean) {
    // This throws when the value has no apiToken, and it throws further down at accountId!! when a
    // new account would need an id.
    val apiToken = value.apiToken!!
    val name = apiToken.accountName()
    val accountId = apiToken.accountId
    // An account matching both the name and the id is updated in place.
    if (account != null && name == account.name && accountId == getAccountId(account)) {
        updateToken(account, value)
        return
    }
    // Otherwise a new account replaces the one passed in, unless onlyExisting forbids creating
    // one.
    if (!onlyExisting) {
        if (createAccount(account, name, accountId!!, value)) {
            return
        }
    }
    // When no account could be written, the token lives only in TokenCache and the store is
    // cleared so it does not point at a stale account.
    TokenCache.setCachedToken(value)
    SessionStore.GLOBAL.clearAccountData()
}

private var SessionStore.savedAccountId: String?
    get() = getString(ACCOUNT_ID_KEY)
    set(value) {
        putString(ACCOUNT_ID_KEY, value)
    }

fun AccountManager.updateToken(account: Account, tokenAndExpiration: ApiTokenAndExpiration?, key: String = tokenKey()) {
    // A null value or a failed serialization both go down the removal branch.
    val token = tokenAndExpiration?.serialize()
    if (tokenAndExpiration != null && token != null) {
        val accountId = tokenAndExpiration.apiToken.accountId
        setAccountData(accountId, token)
        addTokenKey(account, key)
    } else {
        removeTokenKey(account, key)
        SessionStore.GLOBAL.clearAccountData()
    }
    // The token is written under the key on both branches, so on removal the value written is
    // null.
    writeRawToken(account, token, key)
    TokenCache.setCachedToken(null)
}

private fun AccountManager.addAccountExplicitlyAlsoAssertThread(account: Account, password: String?, userData: Bundle): Boolean =
    addAccountExplicitly(account, password, userData).also { Assert.assertThread(ThreadGuard.current()) }

private fun AccountManager.addOnAccountsUpdatedListenerAlsoAssertThread(
    listener: OnAccountsUpdateListener,
    handler: Handler,
    updateImmediately: Boolean,
    accountTypes: Array<String>
) =
    addOnAccountsUpdatedListener(listener, handler, updateImmediately, accountTypes)
        .also { Assert.assertThread(ThreadGuard.current()) }

fun AccountManager.addAccountsListener(listener: OnAccountsUpdateListener) {
    // The listener runs on the main handler, only for this account type, and is not called at
    // registration.
    addOnAccountsUpdatedListenerAlsoAssertThread(listener, BaseApplication.mainHandler, false, arrayOf(accountType()))
}

fun AccountManager.writeTokenKeys(account: Account, tokenKeys: Set<String>?) {
    writeRawTokenKeys(account, tokenKeys?.serializeTokenKeys())
}

fun AccountManager.addTokenKey(account: Account, key: String): Boolean {
    var tokenKeys = readTokenKeys(account)
    if (tokenKeys != null) {
        // The result is false when the key is already listed, and then nothing is written.
        if (!tokenKeys.add(key)) {
            return false
        }
    } else {
        // A missing or unparsable key list starts over with just this key, which drops any keys
        // that could not be parsed.
        tokenKeys = mutableSetOf(key)
    }
    writeTokenKeys(account, tokenKeys)
    return true
}

private fun AccountManager.writeRawTokenKeys(account: Account, tokenKeys: String?) {
    setUserDataAlsoAssertThread(account, TOKENS_TAG, tokenKeys)
}

fun AccountManager.syncAccount(connect: AccountManager2, callback: Runnable) {
    // findAccount() with no filters keeps the first account of this type and removes every other
    // one.
    val account = findAccount()
    val accountId = if (account != null) getAccountId(account) else null
    val tokenAndExpiration = connect.getCurrentUser()?.getTokenAndExpiration()
    val apiToken = tokenAndExpiration?.apiToken
    val sessionAccountId = apiToken?.accountId
    val store = SessionStore.GLOBAL
    val savedAccountId = store.savedAccountId
    val savedToken = store.savedToken
    // A restore happens only when the system account has no id and the authenticator package
    // changed. It prefers the live session token, then the one saved in the store.
    val restoredToken = if (accountId == null && needsReauth()) {
        tokenAndExpiration ?: savedToken?.parseToken()
    } else {
        null
    }
    if (restoredToken != null) {
        saveToken(account, restoredToken, false)
        BaseApplication.mainHandler.post {
            // The user is refreshed only when the current session had no account id.
            if (sessionAccountId == null) {
                connect.refreshUser(restoredToken)
            }
            callback.run()
        }
        return
    }
    // A saved id that matches neither the system account nor the session means that account was
    // left elsewhere, so a logout is sent for it.
    if (savedAccountId != null && savedAccountId != accountId && savedAccountId != sessionAccountId) {
        store.clearAccountData()
        BaseApplication.mainHandler.post {
            connect.dispatchLogout(savedAccountId, LogoutOptions(true))
            TokenCache.resumePending(connect, callback)
        }
        return
    }
    // With no usable system account: no session means there is nothing to do, a session with a
    // cached token is written into a new account, and anything else signs out.
    if (accountId == null) {
        if (sessionAccountId == null) {
            BaseApplication.mainHandler.post(callback)
            return
        }
        if (TokenCache.getCachedToken() != null) {
            // tokenAndExpiration is non-null here because sessionAccountId was derived from it.
            saveToken(account, tokenAndExpiration!!, false)
            BaseApplication.mainHandler.post(callback)
            return
        }
        signOutThenRetryTokenKeys(connect, null, callback)
        return
    }
    // An account exists but no session does, so the session is refreshed from this app's stored
    // token, or the other token keys are tried.
    if (sessionAccountId == null) {
        val accountToken = readToken(account!!)
        if (accountToken != null) {
            BaseApplication.mainHandler.post {
                connect.refreshUser(accountToken)
                callback.run()
            }
            return
        }
        fetchTokenKeysAndResume(connect, account, callback)
        return
    }
    // When the ids match, signInBySso is used if the store holds no token, and otherwise the
    // session token is written back into the account.
    if (accountId == sessionAccountId) {
        if (savedToken == null) {
            connect.signInBySso(apiToken)
        } else {
            updateToken(account!!, tokenAndExpiration)
        }
        BaseApplication.mainHandler.post(callback)
        return
    }
    // When the ids differ, the session is signed out and then this account's token keys are tried.
    signOutThenRetryTokenKeys(connect, account, callback)
}

private fun AccountManager.writeRawToken(account: Account, token: String?, key: String) {
    setUserDataAlsoAssertThread(account, key, token)
}

private fun AccountManager.setUserDataAlsoAssertThread(account: Account, key: String, value: String?) =
    setUserData(account, key, value).also { Assert.assertThread(ThreadGuard.current()) }

private fun AccountManager.fetchTokenKeysAndResume(connect: AccountManager2, account: Account, callback: Runnable) {
    // An empty list reaches resumeTokenCheck, which then posts the callback at once. No key list
    // at all posts the callback directly.
    readTokenKeys(account)?.toList()?.let {
        resumeTokenCheck(connect, account, it, 0, callback)
        return
    }
    BaseApplication.mainHandler.post(callback)
}

// Signs in with the token stored under tokenKeys[index], moving on to the next key when that fails.
private fun AccountManager.resumeTokenCheck(
    connect: AccountManager2,
    account: Account,
    tokenKeys: List<String>,
    index: Int,
    callback: Runnable
) {
    // Trying stops, and the callback is posted, once index passes the end or the component is no
    // longer active. For example, with 3 keys and index 3 only the callback runs.
    if (index >= 0 && tokenKeys.size > index && BaseApplication.getComponent().isActive()) {
        val apiToken = readToken(account, tokenKeys[index])?.apiToken
        if (apiToken == null) {
            // A missing or unparsable token at this index skips to index + 1, going back through
            // the main handler and a fresh timeout.
            postWithRetryList(connect, account, tokenKeys, index + 1, callback)
            return
        }
        connect.signInByToken(
            apiToken.accountId,
            apiToken.token,
            { e: ApiException?, _: Boolean ->
                if (e == null) {
                    // The first token that signs in successfully ends the loop, and no further
                    // keys are tried.
                    connect.onDestroy()
                    callback.run()
                } else {
                    ConnectLog.log(ApiResult.toErrorCode(e))
                    postWithRetryList(connect, account, tokenKeys, index + 1, callback)
                }
            },
            null
        )
        return
    }
    BaseApplication.mainHandler.post(callback)
}

fun clearGlobalAccountData() {
    try {
        // Any Throwable from the store is swallowed.
        SessionStore.GLOBAL.clearAccountData()
    } catch (t: Throwable) {
    }
}

private fun SessionStore.clearAccountData() {
    // All three mirrored values are cleared together, so needsReauth and syncAccount see no saved
    // account.
    savedAccountId = null
    savedAuthenticatorPackageName = null
    savedToken = null
}

private fun signOutThenRetryTokenKeys(connect: AccountManager2, account: Account?, callback: Runnable) {
    connect.postSignOut(
        null,
        { e: ApiException?, _: Boolean ->
            if (e == null) {
                // After a successful sign-out the connection is resumed and started before the
                // account's token keys are retried. A null account just runs the callback.
                connect.onResume()
                connect.onStart()
                if (account != null) {
                    postWithRetry(connect, account, callback)
                } else {
                    callback.run()
                }
            } else {
                // When sign-out fails, the error code is logged and the callback still runs,
                // without trying any token keys.
                ConnectLog.log(ApiResult.toErrorCode(e))
                callback.run()
            }
        },
        LogoutOptions(true)
    )
}

fun String.parseToken(): ApiTokenAndExpiration? {
    // Tokens go through CommandServer.MAPPER while key sets go through kotlinx Json, and any parse
    // error becomes null.
    return try {
        CommandServer.MAPPER.readValue(this, ApiTokenAndExpiration::class.java)
    } catch (t: Throwable) {
        null
    }
}

fun String.parseTokenKeys(): MutableSet<String>? {
    return try {
        Json.decodeFromString<MutableSet<String>>(this)
    } catch (t: Throwable) {
        null
    }
}

fun ApiTokenAndExpiration.serialize(): String? {
    return try {
        CommandServer.MAPPER.writeValueAsString(this)
    } catch (t: Throwable) {
        null
    }
}

fun Set<String>.serializeTokenKeys(): String? {
    return try {
        Json.encodeToString<Set<String>>(this)
    } catch (t: Throwable) {
        null
    }
}

// Keeps the first account matching name and accountId and removes all others;
// an empty name or accountId removes the matching account too.
fun AccountManager.findAccount(name: String? = null, accountId: String? = null): Account? {
    var found: Account? = null
    for (account in getAccounts()) {
        // Once found is set, every later account falls through to removal, so at most one account
        // of this type remains.
        if (found == null && (name.isNullOrEmpty() || name == account.name)
            && (accountId.isNullOrEmpty() || accountId == getAccountId(account))
        ) {
            found = account
        } else {
            removeAccountExplicitlyAlsoAssertThread(account)
        }
    }
    // An empty string passed the isNullOrEmpty wildcard above, so that account is removed too. For
    // example, findAccount(name = "") removes every account and returns the first one, which no
    // longer exists.
    if (name == "" || accountId == "") {
        if (found != null) {
            removeAccountExplicitlyAlsoAssertThread(found)
        }
    }
    return found
}

fun AccountManager.getAccountId(account: Account): String? {
    // The result is null for an account that has no stored id.
    return getUserDataAlsoAssertThread(account, ACCOUNT_ID_KEY)
}

fun defaultAccountManager(): AccountManager =
    BaseApplication.getInstance().accountManagerAlsoAssertThread
