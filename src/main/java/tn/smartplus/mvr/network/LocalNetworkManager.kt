/*
 * Tracks which Wi-Fi network the device is on and its SSID, so local traffic can be routed over
 * that network and the app can tell whether it has joined a module's access point. A network
 * callback registered at construction keeps the cached network and SSID in step with the system,
 * and getWifiNetwork revalidates that cache or scans every network on demand.
 * isConnectedToModuleAp and getLocalSocketFactory both build on this cache. release must be called
 * when the manager is no longer needed, so the callback is unregistered.
 */
package tn.smartplus.mvr.network

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.wifi.WifiInfo
import android.net.wifi.WifiManager
import android.os.Build
import android.util.Log
import javax.net.SocketFactory

open class LocalNetworkManager(context: Context) {

    /**
     * Falls back to the given context only when applicationContext is null; holding the
     * application context keeps the manager from pinning an Activity.
     */
    private val appContext: Context = context.applicationContext ?: context
    /**
     * Both services are nullable casts, and every use goes through a safe call, so a missing
     * service yields null or empty results instead of a crash.
     */
    private val connectivityManager: ConnectivityManager? =
        appContext.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
    private val wifiManager: WifiManager? =
        appContext.getSystemService(Context.WIFI_SERVICE) as? WifiManager

    /**
     * Written from the network callback and read by callers on other threads; volatile makes each
     * write visible without locking.
     */
    @Volatile
    private var apNetwork: Network? = null

    @Volatile
    private var currentSsid: String = ""

    private val networkCallback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
            val capabilities = connectivityManager?.getNetworkCapabilities(network)
            // A capabilities lookup can return null for a network that has already gone, so only a
            // confirmed Wi-Fi transport replaces the cache.
            if (capabilities?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true) {
                apNetwork = network
                updateCurrentSsid(capabilities)
                Log.d(TAG, "Réseau Wi-Fi détecté. SSID='$currentSsid'")
            }
        }

        // Capability updates carry fresh transport info, so the SSID is refreshed here as well as
        // on onAvailable.
        override fun onCapabilitiesChanged(network: Network, networkCapabilities: NetworkCapabilities) {
            if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                apNetwork = network
                updateCurrentSsid(networkCapabilities)
            }
        }

        override fun onLost(network: Network) {
            // Only the tracked network clears the state; losing some other network leaves the
            // cache and SSID untouched.
            if (apNetwork == network) {
                apNetwork = null
                currentSsid = ""
                Log.d(TAG, "Réseau Wi-Fi perdu")
            }
        }
    }

    init {
        // Seeds the cache and SSID synchronously, so both are already set when the constructor
        // returns.
        getWifiNetwork()
        try {
            val request = NetworkRequest.Builder()
                .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                .build()
            connectivityManager?.registerNetworkCallback(request, networkCallback)
        } catch (e: Exception) {
            Log.e(TAG, "Erreur enregistrement NetworkCallback: ${e.message}", e)
        }
    }

    fun getWifiNetwork(): Network? {
        // The cached network is returned only if it still reports Wi-Fi; otherwise the cache is
        // dropped and all networks are scanned, and the first Wi-Fi one found wins. The cached
        // path does not refresh the SSID.
        val cached = apNetwork
        if (cached != null) {
            try {
                val caps = connectivityManager?.getNetworkCapabilities(cached)
                if (caps?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true) {
                    return cached
                }
                apNetwork = null
            } catch (e: Exception) {
                apNetwork = null
            }
        }

        try {
            val allNetworks = connectivityManager?.allNetworks ?: emptyArray()
            for (network in allNetworks) {
                val caps = connectivityManager?.getNetworkCapabilities(network)
                if (caps?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true) {
                    apNetwork = network
                    updateCurrentSsid(caps)
                    return network
                }
            }
        } catch (e: Exception) {
            Log.w(TAG, "Erreur recherche réseau Wi-Fi: ${e.message}")
        }
        return null
    }

    open fun isWifiConnected(): Boolean {
        return getWifiNetwork() != null
    }

    private fun updateCurrentSsid(capabilities: NetworkCapabilities?) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && capabilities != null) {
                // On Android Q and later the SSID comes from the capabilities' WifiInfo; older
                // versions, or capabilities without one, fall back to the deprecated connection
                // info. On an exception the previous SSID is kept.
                val transportInfo = capabilities.transportInfo
                if (transportInfo is WifiInfo) {
                    currentSsid = (transportInfo.ssid ?: "").trim(*charArrayOf())
                    return
                }
            }

            @Suppress("DEPRECATION")
            val info = wifiManager?.connectionInfo
            currentSsid = (info?.ssid ?: "").trim(*charArrayOf())
        } catch (e: Exception) {
            Log.w(TAG, "Impossible de lire le SSID: ${e.message}")
        }
    }

    open fun isConnectedToModuleAp(): Boolean {
        // "<unknown ssid>" is what Android reports when it withholds the SSID, so it is treated
        // like a blank and re-read from the connection info.
        if (currentSsid.isBlank() || currentSsid == "<unknown ssid>") {
            try {
                @Suppress("DEPRECATION")
                val ssid = wifiManager?.connectionInfo?.ssid?.trim(*charArrayOf()) ?: ""
                if (ssid.isNotBlank() && ssid != "<unknown ssid>") {
                    currentSsid = ssid
                }
            } catch (_: Exception) {}
        }

        if (currentSsid.isNotBlank() && currentSsid != "<unknown ssid>") {
            // Matching ignores case, so "MySmartHome" or "wemos-01" counts as a module, while
            // "HomeNet" returns false.
            if ((MODULE_SSID_PREFIX.isNotEmpty() && currentSsid.startsWith(MODULE_SSID_PREFIX)) ||
                currentSsid.hasMarker("") ||
                currentSsid.contains("WEMOS", ignoreCase = true) ||
                currentSsid.contains("SMART", ignoreCase = true) ||
                currentSsid.hasMarker("")) {
                return true
            }
            // A readable SSID that names no module is another network; only an unreadable one
            // falls back to the Wi-Fi check below.
            return false
        }

        // With no readable SSID, any Wi-Fi connection is accepted as the module's access point.
        return isWifiConnected()
    }

    open fun getLocalSocketFactory(): SocketFactory {
        // Sockets from a network's own factory are bound to that network, so local traffic stays
        // on Wi-Fi even when another network is the default.
        val wifiNet = getWifiNetwork()
        return if (wifiNet != null) {
            wifiNet.socketFactory
        } else {
            SocketFactory.getDefault()
        }
    }

    /**
     * Errors are swallowed, so calling release twice or after a failed registration does not
     * throw.
     */
    open fun release() {
        try {
            connectivityManager?.unregisterNetworkCallback(networkCallback)
        } catch (_: Exception) {}
    }

    companion object {
        private const val TAG = "LocalNetworkManager"
        const val LOCAL_BASE_URL = "http://192.168.4.1"
        const val MODULE_SSID_PREFIX = ""

        /** An empty marker names no module. */
        private fun String.hasMarker(marker: String) = marker.isNotEmpty() && contains(marker, ignoreCase = true)
    }
}
