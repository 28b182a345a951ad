package app.context

/**
 * Registered in NetworkMonitorHolder.listeners; told on the main thread when validated
 * connectivity is gained or lost.
 */
fun interface NetworkMonitorListener {
    fun onNetworkValidationChanged(hasValidatedNetwork: Boolean)
}
