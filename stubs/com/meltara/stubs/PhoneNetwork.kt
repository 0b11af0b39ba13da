/*
 * The phone's network, the host's part: Robolectric's phone has a network without internet, and,
 * unlike Android, it does not tell a newly registered callback about the network already up. This
 * shadow gives the active network Wi-Fi with validated internet and tells each new callback (the
 * network, its capabilities and that it is not blocked), so
 * WorkManager's network constraint is met as on a phone. Registered in robolectric.properties.
 */
package com.meltara.stubs

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import android.net.NetworkRequest
import android.os.Handler
import android.os.Looper
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowConnectivityManager
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadow.api.Shadow

@Implements(ConnectivityManager::class)
class PhoneNetwork : ShadowConnectivityManager() {
    private val capabilities: NetworkCapabilities = ShadowNetworkCapabilities.newInstance().also { caps ->
        val shadow = Shadow.extract<ShadowNetworkCapabilities>(caps)
        shadow.addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        listOf(
            NetworkCapabilities.NET_CAPABILITY_INTERNET, NetworkCapabilities.NET_CAPABILITY_VALIDATED,
            NetworkCapabilities.NET_CAPABILITY_NOT_METERED, NetworkCapabilities.NET_CAPABILITY_NOT_ROAMING,
            NetworkCapabilities.NET_CAPABILITY_NOT_SUSPENDED, NetworkCapabilities.NET_CAPABILITY_NOT_CONGESTED,
            NetworkCapabilities.NET_CAPABILITY_NOT_VCN_MANAGED, NetworkCapabilities.NET_CAPABILITY_FOREGROUND,
        ).forEach(shadow::addCapability)
    }

    @Implementation
    override fun getNetworkCapabilities(network: android.net.Network?): NetworkCapabilities? =
        if (network == activeNetwork) capabilities else super.getNetworkCapabilities(network)

    @Implementation
    override fun getActiveNetworkInfo(): NetworkInfo? =
        ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED)

    @Implementation
    override fun registerNetworkCallback(request: NetworkRequest, callback: ConnectivityManager.NetworkCallback) {
        super.registerNetworkCallback(request, callback)
        tell(callback)
    }

    @Implementation
    override fun registerDefaultNetworkCallback(callback: ConnectivityManager.NetworkCallback) {
        super.registerDefaultNetworkCallback(callback)
        tell(callback)
    }

    /** Delivered later on the main thread, as Android delivers it from its own thread. */
    private fun tell(callback: ConnectivityManager.NetworkCallback) {
        val network = activeNetwork ?: return
        Handler(Looper.getMainLooper()).post {
            callback.onAvailable(network)
            callback.onCapabilitiesChanged(network, capabilities)
            callback.onBlockedStatusChanged(network, false)
        }
    }
}
