/*
 * Reports whether the device has a network with internet capability as a flow of booleans. It
 * first emits a snapshot from checkIsConnected and then follows system network callbacks. The
 * callback is registered when collection starts and unregistered when collection stops.
 * distinctUntilChanged drops repeated values, so collectors see only changes.
 */
package com.tellemex.data.sync

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.distinctUntilChanged

class NetworkMonitor(private val context: Context) {

    /**
     * The safe cast yields null if the service is not a ConnectivityManager, and then no callback
     * is registered and the flow emits only the initial false.
     */
    private val connectivityManager =
        context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager

    val isOnline: Flow<Boolean> = callbackFlow {
        // Initial state check
        trySend(checkIsConnected())

        val callback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                // Each network that gains internet fires this separately, so several trues can
                // arrive in a row before distinctUntilChanged collapses them.
                trySend(true)
            }

            override fun onLost(network: Network) {
                trySend(false)
            }

            override fun onUnavailable() {
                trySend(false)
            }
        }

        val request = NetworkRequest.Builder()
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .build()

        try {
            // If registration throws, true is emitted once and no further updates follow.
            connectivityManager?.registerNetworkCallback(request, callback)
        } catch (e: Exception) {
            // Assume online if the callback cannot be registered
            trySend(true)
        }

        // awaitClose suspends the producer until the collector cancels, which keeps the callback
        // registered for exactly that span.
        awaitClose {
            try {
                connectivityManager?.unregisterNetworkCallback(callback)
            } catch (e: Exception) {
                // Silently ignore unregistration errors
            }
        }
    }.distinctUntilChanged()

    /**
     * Returns true only when an active network exists and declares the INTERNET capability; the
     * capability does not mean the network was confirmed reachable.
     */
    fun checkIsConnected(): Boolean {
        val cm = connectivityManager ?: return false
        val activeNetwork = cm.activeNetwork ?: return false
        val networkCapabilities = cm.getNetworkCapabilities(activeNetwork) ?: return false
        return networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }
}
