/*
 * Tracks which kind of transport the active network uses under three levels of requirement, and
 * tells registered listeners when a network with internet and validation appears or disappears.
 * The constructor queries the active network once. register() then subscribes a NetworkCallback
 * for networks with the internet and validated capabilities, and each callback waits 3000 ms,
 * re-queries through retrieveNetworks and findNetwork, and posts the result to
 * NetworkMonitorHolder.listeners through BaseApplication.mainHandler. The three nullable
 * NetworkType fields and maybeBackFromDeepSleep are shared state, written by retrieveNetworks from
 * init, from the delayed callback runnables and from the Task subclasses. Process lifecycle
 * observers re-query on start after an empty query made in CREATED state, and on every resume when
 * the callback could not be registered.
 */
package app.context

import android.content.BroadcastReceiver
import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Handler
import android.os.Looper
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner
import app.util.Assert
import app.logs.LogSink as Debug
import app.util.Task

/**
 *
 * This class is getting access to the device's connectivity manager service and subscribes for network changes.
 *
 *
 *
 * This class also calculate the state of the internet connection based on
 * `NetworkCapabilities.hasCapability(android.net.NetworkCapabilities.NET_CAPABILITY_VALIDATED)`
 * together with `NET_CAPABILITY_INTERNET`.
 *
 */
class NetworkChangeMonitor() {
    /**
     * Ordered as findNetwork tests them: a network carrying several transports is reported as the
     * first one that matches, and ROAMING only when none of the other four transports is present.
     */
    enum class NetworkType {
        WIFI, ETHERNET, CELLULAR, VPN, ROAMING
    }

    // field is assigned but not used
    private val receiver: BroadcastReceiver?
    private var validatedNetwork: NetworkType?
    private var noInternetValidatedNetwork: NetworkType?
    private var noInternetNotValidatedNetwork: NetworkType?
    /**
     * set when no network was found while the process is still in CREATED state;
     * networks are retrieved again on the next process start
     */
    private var maybeBackFromDeepSleep: Boolean

    /**
     * networkCallback is declared below this block, so it is still unassigned while the block
     * runs; retrieveNetworks does not use it, so the initial query can run here.
     */
    init {
        receiver = null
        Debug.sink.wtfTrace("NetChangedReceiverLogs", "create")
        validatedNetwork = null
        noInternetValidatedNetwork = null
        noInternetNotValidatedNetwork = null
        maybeBackFromDeepSleep = false
        retrieveNetworks()
    }

    /**
     * Declared nullable but assigned a non-null object here, which is why register() can pass it
     * with !!; only register() hands it to the ConnectivityManager.
     */
    private val networkCallback: ConnectivityManager.NetworkCallback? = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
            Debug.sink.wtfTrace("NetChangedReceiverLogs", "onAvailable network=$network")

            // Handler() binds to the looper of the thread running the callback, and the re-query
            // runs 3000 ms later; listeners then get whatever hasValidatedNetwork reports at that
            // point, true or false.
            val handler = Handler()
            handler.postDelayed({
                retrieveNetworks()
                dispatchNetworkChange(hasValidatedNetwork())
            }, 3000)
        }

        override fun onLost(network: Network) {
            //we need to check if there is other active network transport
            Debug.sink.wtfTrace("NetChangedReceiverLogs", "onLost network=$network")

            // Losing one network need not mean losing the connection: after 3000 ms the active
            // network is re-queried, and listeners are told only when no validated internet
            // network remains, while a remaining one produces no dispatch.
            val handler = Handler()
            handler.postDelayed({
                retrieveNetworks()
                if (hasValidatedNetwork() == false) dispatchNetworkChange(false)
            }, 3000)
        }
    }

    /**
     * Resets only the three network fields; maybeBackFromDeepSleep is left as it is.
     */
    private fun clearNetworks() {
        Debug.sink.wtfTrace("NetChangedReceiverLogs", "clearNetworks")
        validatedNetwork = null
        noInternetValidatedNetwork = null
        noInternetNotValidatedNetwork = null
    }

    /**
     * Inspects only the active network and names its transport if it meets the requested checks,
     * else null; it also returns null when the service, the active network or its capabilities are
     * unavailable.
     */
    private fun findNetwork(needInternet: Boolean, needValidated: Boolean): NetworkType? {
        // Requires a caller off the main looper, as checked here.
        Assert.check(Looper.myLooper() != Looper.getMainLooper())

        val app = BaseApplication.instance
        val connectivityManager = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager? ?: return null
        val network = NetworkCompat.getActiveNetwork(connectivityManager) ?: return null
        val networkCapabilities = NetworkCompat.getNetworkCapabilities(connectivityManager, network) ?: return null

        // When internet is required and TRANSPORT_VPN is present, the NET_CAPABILITY_INTERNET check is skipped
        // for that network.
        val vpnIgnored = needInternet && networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)

        // Possible VPN underlaying network types
        // null means ignored
        if (!networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
            || (needInternet && !vpnIgnored && !networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET))
            || (needValidated && !networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED))
        ) {
            // Reached when the network is not Wi-Fi or fails a requested check; every nested test
            // repeats the same two checks, so a failed check falls through all levels to null.
            if (!networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)
                || (needInternet && !vpnIgnored && !networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET))
                || (needValidated && !networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED))
            ) {
                if (!networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
                    || (needInternet && !vpnIgnored && !networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET))
                    || (needValidated && !networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED))
                ) {
                    if (!networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)
                        || (needInternet && !vpnIgnored && !networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET))
                        || (needValidated && !networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED))
                    ) {
                        // Reached with both checks passing only when none of the Wi-Fi, Ethernet,
                        // cellular or VPN transports is present; ROAMING is returned if
                        // NET_CAPABILITY_NOT_ROAMING is missing.
                        if (!networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_ROAMING)
                            && !(needInternet && !vpnIgnored && !networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET))
                            && !(needValidated && !networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED))
                        ) {
                            return NetworkType.ROAMING
                        }
                        // Either a requested check failed, or the checks passed on an unlisted
                        // transport that is not roaming.
                        return null
                    } else {
                        return NetworkType.VPN
                    }
                } else {
                    return NetworkType.CELLULAR
                }
            } else {
                return NetworkType.ETHERNET
            }
        }
        // Example: findNetwork(true, true) on a network with TRANSPORT_WIFI and TRANSPORT_VPN,
        // VALIDATED but without INTERNET, has vpnIgnored true, so the first test is false and WIFI
        // is returned.
        return NetworkType.WIFI
    }

    /**
     * Clearing only on false keeps the fields set by retrieveNetworks on true; listeners are
     * called later, when the posted Runnable runs on BaseApplication.mainHandler.
     */
    private fun dispatchNetworkChange(hasValidatedNetwork: Boolean) {
        if (!hasValidatedNetwork) clearNetworks()
        BaseApplication.mainHandler.post(Runnable { notifyListeners(hasValidatedNetwork) })
    }

    private fun notifyListeners(hasValidatedNetwork: Boolean) {
        val listeners = NetworkMonitorHolder.listeners
        // A set from Collections.synchronizedSet locks only single calls, so iteration holds the
        // set's own lock to keep adds and removes from other threads out until every listener has
        // been called.
        synchronized(listeners) {
            for (listener in listeners) {
                listener.onNetworkValidationChanged(hasValidatedNetwork)
            }
        }
    }

    /**
     * Runs retrieveNetworks through Task without dispatching to listeners; started by
     * StartObserver.
     */
    private class RefreshTask(private val manager: NetworkChangeMonitor) : Task() {
        override fun doWork() {
            manager.retrieveNetworks()
        }
    }

    /**
     * Same work as RefreshTask, started by ResumeObserver on each process resume.
     */
    private class ResumeRefreshTask(private val manager: NetworkChangeMonitor) : Task() {
        override fun doWork() {
            manager.retrieveNetworks()
        }
    }

    /**
     * Queries the active network three times with loosening requirements: internet and validated,
     * validated only, then neither. Example: a Wi-Fi network with INTERNET but not yet VALIDATED
     * leaves the first two fields null and sets noInternetNotValidatedNetwork to WIFI, so
     * hasValidatedNetwork() returns false.
     */
    private fun retrieveNetworks() {
        validatedNetwork = findNetwork(true, true)
        noInternetValidatedNetwork = findNetwork(false, true)
        noInternetNotValidatedNetwork = findNetwork(false, false)
        // True only when all three queries found nothing and the process lifecycle is in CREATED
        // state; StartObserver consumes the flag.
        maybeBackFromDeepSleep = (validatedNetwork == null
                && noInternetValidatedNetwork == null
                && noInternetNotValidatedNetwork == null
                // may back from deep sleep if we still have CREATED state (single move to INITIALIZED)
                && ProcessLifecycleOwner.get().getLifecycle().getCurrentState() == Lifecycle.State.CREATED)

        Debug.sink.wtfTrace(
            "NetChangedReceiverLogs",
            ("retrieveNetworks: internetValidatedNetwork("
                + validatedNetwork?.name + "), noInternetValidatedNetwork("
                + noInternetValidatedNetwork?.name
                + "), noInternetNotValidatedNetwork("
                + noInternetNotValidatedNetwork?.name
                + "), maybeBackFromDeepSleep(" + maybeBackFromDeepSleep + ") ")
        )
    }

    /**
     * Refreshes once on the first process start after such an empty query, clearing the flag first
     * so later starts skip the refresh until retrieveNetworks sets it again.
     */
    private class StartObserver(private val monitor: NetworkChangeMonitor) : DefaultLifecycleObserver {
        override fun onStart(owner: LifecycleOwner) {
            super.onStart(owner)
            if (monitor.maybeBackFromDeepSleep) {
                Debug.sink.wtfTrace("NetChangedReceiverLogs", "maybeBackFromDeepSleep")
                monitor.maybeBackFromDeepSleep = false
                RefreshTask(monitor).start()
            }
        }
    }

    /**
     * Added only after registerNetworkCallback threw SecurityException; it re-queries on every
     * process resume and never notifies listeners.
     */
    private class ResumeObserver(private val monitor: NetworkChangeMonitor) : DefaultLifecycleObserver {
        override fun onResume(owner: LifecycleOwner) {
            super.onResume(owner)
            ResumeRefreshTask(monitor).start()
        }
    }

    /**
     * The observer is added inside a posted runnable, so ProcessLifecycleOwner is reached on the
     * thread behind BaseApplication.mainHandler, as the note in register() asks.
     */
    private fun postStartObserver() {
        BaseApplication.mainHandler.post {
            ProcessLifecycleOwner.get().getLifecycle().addObserver(StartObserver(this))
        }
    }

    private fun postResumeObserver() {
        BaseApplication.mainHandler.post {
            ProcessLifecycleOwner.get().getLifecycle().addObserver(ResumeObserver(this))
        }
    }

    /**
     * Reads only validatedNetwork, so a network that is up but unvalidated or without internet
     * counts as false.
     */
    fun hasValidatedNetwork(): Boolean {
        return (validatedNetwork != null)
    }

    /**
     * Starts monitoring all network change callbacks and checks for internet
     * access (internet and validation=true)
     */
    fun register() {
        Debug.sink.wtfTrace("NetChangedReceiverLogs", "register")
        val app = BaseApplication.instance

        // Unlike in findNetwork, this cast is non-null, so a missing service throws here.
        val connectivityManager = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val builder = NetworkRequest.Builder()
        builder.addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        builder.addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        // NetworkRequest.Builder includes NOT_VPN by default; removing it lets VPN networks match
        // the request too.
        builder.removeCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)

        try {
            val networkRequest = builder.build()
            // Matching networks then arrive at onAvailable and onLost of networkCallback.
            connectivityManager.registerNetworkCallback(networkRequest, networkCallback!!)
        } catch (e: SecurityException) {
            Debug.sink.wtfTrace("NetChangedReceiverLogs", "register SecurityException")
            // no network callbacks: networks are retrieved again on every resume,
            // listeners are not notified here
            postResumeObserver()
            Assert.logDebug(e)
        }

        // ProcessLifecycleOwner.get() should be called only from main thread
        postStartObserver()
    }

    companion object
}
