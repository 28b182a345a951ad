/*
 * Answers the system account manager's requests for the app's account type with fixed refusals:
 * four of the credential, token and property requests return the error bundle that unsupported()
 * builds. getAuthTokenLabel gives no label and hasFeatures reports no features. Being abstract, it
 * leaves addAccount and the other operations it does not override to its subclasses.
 */
package account.session

import android.accounts.AbstractAccountAuthenticator
import android.accounts.Account
import android.accounts.AccountAuthenticatorResponse
import android.accounts.AccountManager
import android.content.Context
import android.os.Bundle

/**
 * The authenticator of the app's Android account type. Accounts are only added (through the
 * sign-in screens, see AccountAuthenticator); the account's tokens belong to the app, so every
 * other request is refused.
 */
abstract class BaseAccountAuthenticator(protected val context: Context) : AbstractAccountAuthenticator(context) {
    /**
     * Builds a new Bundle on each call. Returning it as the result reports
     * ERROR_CODE_UNSUPPORTED_OPERATION at once, rather than answering later through the response.
     */
    private fun unsupported(): Bundle = Bundle().apply {
        putInt(AccountManager.KEY_ERROR_CODE, AccountManager.ERROR_CODE_UNSUPPORTED_OPERATION)
        putString(AccountManager.KEY_ERROR_MESSAGE, "unsupported")
    }

    override fun editProperties(response: AccountAuthenticatorResponse, accountType: String): Bundle = unsupported()

    override fun confirmCredentials(response: AccountAuthenticatorResponse, account: Account, options: Bundle?): Bundle =
        unsupported()

    override fun getAuthToken(
        response: AccountAuthenticatorResponse,
        account: Account,
        authTokenType: String,
        options: Bundle?
    ): Bundle = unsupported()

    /**
     * No label is offered for any token type, in step with getAuthToken, which issues none.
     */
    override fun getAuthTokenLabel(authTokenType: String): String? = null

    override fun updateCredentials(
        response: AccountAuthenticatorResponse,
        account: Account,
        authTokenType: String?,
        options: Bundle?
    ): Bundle = unsupported()

    /**
     * Answers false for any list of features, so an account of this type never counts as having a
     * feature asked about.
     */
    override fun hasFeatures(response: AccountAuthenticatorResponse, account: Account, features: Array<out String>): Bundle =
        Bundle().apply { putBoolean(AccountManager.KEY_BOOLEAN_RESULT, false) }
}
