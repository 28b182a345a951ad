/*
 * Answers an add-account request without creating an account: it returns a Bundle whose KEY_INTENT
 * starts AccountAuthenticatorActivity, carrying the AccountAuthenticatorResponse so that activity
 * can report the outcome back to AccountManager.
 */
package account.session

import android.accounts.AccountAuthenticatorResponse
import android.accounts.AccountManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.fenlerel.connect.client.auth.AccountAuthenticatorActivity

class AccountAuthenticator(context: Context) : BaseAccountAuthenticator(context) {
    override fun addAccount(
        response: AccountAuthenticatorResponse,
        accountType: String,
        authTokenType: String?,
        requiredFeatures: Array<out String>?,
        options: Bundle
    ): Bundle {
        val result = Bundle()
        // authTokenType, requiredFeatures and options are not used; only the response is passed on
        // to the activity.
        result.putParcelable(
            AccountManager.KEY_INTENT,
            Intent(context, AccountAuthenticatorActivity::class.java)
                .putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response)
        )
        return result
    }
}
