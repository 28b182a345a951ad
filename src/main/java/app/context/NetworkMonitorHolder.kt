/*
 * Lazily creates and registers one NetworkChangeMonitor and holds the synchronized listener set
 * that it notifies.
 */
package app.context

import java.util.Collections

object NetworkMonitorHolder {
    val listeners: MutableSet<NetworkMonitorListener> = Collections.synchronizedSet(hashSetOf())

    var monitor: NetworkChangeMonitor? = null
        private set

    @JvmStatic
    fun start() {
        if (monitor != null) return
        monitor = NetworkChangeMonitor()
        monitor!!.register()
    }
}
