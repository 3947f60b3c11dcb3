/*
 * Tracks whether the device is on a Wi-Fi network whose SSID starts with PM2 or MB3, and publishes
 * the result through two StateFlows. refresh() does all the work: it reads the SSID, checks for
 * any Wi-Fi transport and for Wi-Fi that is neither validated nor a captive portal, then writes a
 * new DeviceWifiState. start() triggers refresh from an immediate read, a system network callback
 * and a polling coroutine, while a sync coroutine copies isPm2OrMb3 into the boolean flow. stop()
 * undoes start(), and callbackRegistered keeps the two paired.
 */
package com.telveren.sketchbookduo

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.wifi.WifiInfo
import android.net.wifi.WifiManager
import android.os.Build
import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow

class WifiManagerTracker(
    context: Context,
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
) {

    private companion object {
        private const val TAG = "WifiTrackerV2"
    }

    /**
     * isPm2OrMb3 is true only when Wi-Fi transport is present and the SSID matches, or when the
     * SSID is unreadable but some Wi-Fi is unvalidated.
     */
    data class DeviceWifiState(
        val isWifiConnected: Boolean = false,
        val ssid: String? = null,
        val isPm2OrMb3: Boolean = false
    )

    private val appContext = context.applicationContext
    private val connectivityManager =
        appContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    private val wifiManager =
        appContext.getSystemService(Context.WIFI_SERVICE) as WifiManager

    private val _state = MutableStateFlow(DeviceWifiState())
    val state = _state.asStateFlow()

    // Estado simple: "estás en PM2/MB3"
    private val _isConnectedToDeviceWifi = MutableStateFlow(false)
    val isConnectedToDeviceWifi = _isConnectedToDeviceWifi.asStateFlow()

    /**
     * Guards start() and stop() so the callback is never registered or unregistered twice in a
     * row.
     */
    private var callbackRegistered = false
    private var pollJob: Job? = null
    private var syncJob: Job? = null

    /**
     * Every event ignores its arguments and re-reads the whole state through refresh().
     */
    private val networkCallback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
            refresh()
        }

        override fun onLost(network: Network) {
            refresh()
        }

        override fun onCapabilitiesChanged(
            network: Network,
            networkCapabilities: NetworkCapabilities
        ) {
            refresh()
        }
    }

    fun start() {
        if (callbackRegistered) return
        callbackRegistered = true

        Log.d(TAG, "start() called (v2)")

        // Primera lectura
        refresh()

        // Callback del sistema
        try {
            val request = NetworkRequest.Builder()
                .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                .build()
            connectivityManager.registerNetworkCallback(request, networkCallback)
        } catch (_: Throwable) {
            // Se ignora; el polling sigue actualizando el estado.
        }

        // Sincronizar el booleano con el estado
        syncJob = scope.launch {
            // This collect never completes and ends only when syncJob is cancelled; StateFlow
            // skips a new state equal to the previous one.
            _state.collect { s -> _isConnectedToDeviceWifi.value = s.isPm2OrMb3 }
        }

        // Polling: cada segundo durante los primeros 10 s, luego cada 5 s
        if (pollJob == null) {
            pollJob = scope.launch {
                // Ten reads one second apart cover about the first 10 seconds, then the loop below
                // reads every 5 seconds.
                repeat(10) {
                    refresh()
                    delay(1_000)
                }
                while (isActive) {
                    refresh()
                    delay(5_000)
                }
            }
        }
    }

    fun stop() {
        if (!callbackRegistered) return
        callbackRegistered = false

        pollJob?.cancel()
        // Cleared so the next start() launches a new polling loop, because start() only launches
        // one when pollJob is null.
        pollJob = null
        syncJob?.cancel()

        try {
            // Any exception here is swallowed, so stop() never throws.
            connectivityManager.unregisterNetworkCallback(networkCallback)
        } catch (_: Throwable) {
        }
    }

    fun refresh() {
        Log.d(TAG, "refresh() called")

        val ssid = readCurrentSsidOrNull()

        // 1) Detectar WiFi "conectado" por transporte
        val wifiTransport = isAnyWifiConnected()

        // 2) Detectar WiFi no validado y sin portal cautivo
        val unvalidatedWifi = isWifiUnvalidated()

        // 3) Estás "en dispositivo" si el SSID es PM2/MB3 (o si no se puede leer el SSID pero el WiFi no está validado)
        val pm2mb3 = when {
            // A readable SSID always decides: "HomeNet" gives false even on unvalidated Wi-Fi, and
            // only a null SSID falls back to the unvalidated check.
            ssid != null -> isPm2OrMb3Ssid(ssid)
            unvalidatedWifi -> true
            else -> false
        }

        // Also requires Wi-Fi transport, so a matching SSID with no Wi-Fi network gives false.
        val isConnected = wifiTransport && pm2mb3

        // The value logged as isPm2OrMb3 is the combined isConnected.
        Log.d(TAG, "wifiConnected=$wifiTransport ssid=$ssid unvalidatedWifi=$unvalidatedWifi isPm2OrMb3=$isConnected")

        _state.value = DeviceWifiState(
            isWifiConnected = wifiTransport,
            ssid = ssid,
            isPm2OrMb3 = isConnected
        )
    }

    /**
     * Both return the last stored snapshot and do no new read.
     */
    fun currentSsidOrNull(): String? = _state.value.ssid
    fun isOnPm2OrMb3Wifi(): Boolean = _state.value.isPm2OrMb3

    // --- Helpers ---

    private fun isPm2OrMb3Ssid(ssidRaw: String): Boolean {
        val ssid = ssidRaw.trim()
        // Trimmed and case-insensitive: " pm2-77 " matches, while "XPM2" does not.
        return ssid.startsWith("PM2", ignoreCase = true) ||
                ssid.startsWith("MB3", ignoreCase = true)
    }

    private fun isAnyWifiConnected(): Boolean {
        return try {
            // Checks every network, not just the default one, and treats any exception as no
            // Wi-Fi.
            connectivityManager.allNetworks.any { network ->
                val caps = connectivityManager.getNetworkCapabilities(network)
                caps?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true
            }
        } catch (_: Throwable) {
            false
        }
    }

    /**
     * Devuelve true si hay algún WiFi cuyo Network no está validado y no tiene portal cautivo.
     */
    private fun isWifiUnvalidated(): Boolean {
        return try {
            connectivityManager.allNetworks.any { network ->
                val caps = connectivityManager.getNetworkCapabilities(network) ?: return@any false
                // A Wi-Fi network without VALIDATED and without CAPTIVE_PORTAL counts, while one
                // with either capability does not.
                if (!caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) return@any false

                // Transporte WiFi sin VALIDATED ni CAPTIVE_PORTAL
                !caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) &&
                        !caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_CAPTIVE_PORTAL)
            }
        } catch (_: Throwable) {
            false
        }
    }

    /**
     * Lee el SSID:
     * - Si hay red WiFi, intenta TransportInfo (API 29+)
     * - Si no, usa WifiManager.connectionInfo
     */
    private fun readCurrentSsidOrNull(): String? {
        val wifiNetwork = try {
            // With several Wi-Fi networks, the first in the list supplies the SSID.
            connectivityManager.allNetworks.firstOrNull { net ->
                connectivityManager.getNetworkCapabilities(net)
                    ?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true
            }
        } catch (_: Throwable) {
            null
        }

        val caps = wifiNetwork?.let { connectivityManager.getNetworkCapabilities(it) }

        val ssidFromCaps = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            (caps?.transportInfo as? WifiInfo)?.ssid
        } else null

        val ssidFromWifiManager = try {
            @Suppress("DEPRECATION")
            wifiManager.connectionInfo?.ssid
        } catch (_: Throwable) {
            null
        }

        // The capabilities SSID wins. Because the Elvis chain skips only null, a placeholder from
        // there is not replaced by the WifiManager value.
        val raw = ssidFromCaps ?: ssidFromWifiManager ?: return null
        return sanitizeSsid(raw)
    }

    private fun sanitizeSsid(ssid: String): String? {
        val s = ssid.trim()
        if (s.isEmpty()) return null
        // The "<unknown ssid>" placeholder is treated as no SSID.
        if (s.equals("<unknown ssid>", ignoreCase = true)) return null
        // Strips one pair of quotes: "\"PM2-A\"" gives PM2-A, and "\"\"" gives null.
        return s.removePrefix("\"").removeSuffix("\"").ifBlank { null }
    }
}
