package account.session

/**
 * Tells the other apps that share the Android account that it was made anew.
 */
object AccountEvents {
    fun onAccountCreated() = AccountChangeReceiver.broadcastAccountsChanged()
}
