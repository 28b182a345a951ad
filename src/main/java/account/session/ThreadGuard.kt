package account.session

/**
 * The thread the Android account store is used from; Assert.assertThread checks that it is not
 * the main thread.
 */
object ThreadGuard {
    @JvmStatic
    fun current(): Thread = Thread.currentThread()
}
