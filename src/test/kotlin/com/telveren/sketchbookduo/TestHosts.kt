package com.telveren.sketchbookduo

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.wifi.WifiManager
import androidx.test.core.app.ApplicationProvider
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowWifiInfo

/**
 * Sets Robolectric's Wi‑Fi network: its SSID (null: unreadable) and whether it is validated, as a
 * home Wi‑Fi with internet is. Robolectric's own default is an unvalidated Wi‑Fi with no SSID,
 * which the app takes for the device's Wi‑Fi.
 */
fun setWifi(ssid: String?, validated: Boolean) {
    val context = ApplicationProvider.getApplicationContext<Context>()
    val cm = context.getSystemService(ConnectivityManager::class.java)
    val wifi = cm.allNetworks.first { cm.getNetworkCapabilities(it)?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true }
    val caps = ShadowNetworkCapabilities.newInstance()
    shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
    if (validated) shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
    shadowOf(cm).setNetworkCapabilities(wifi, caps)
    val info = ShadowWifiInfo.newInstance()
    shadowOf(info).setSSID(ssid ?: "<unknown ssid>")
    shadowOf(context.getSystemService(WifiManager::class.java)).setConnectionInfo(info)
}

/** Runs before the activity starts: a home Wi‑Fi, so MainActivity's manager never dials out. */
class HomeWifi : ExternalResource() {
    override fun before() = setWifi("Home", validated = true)
}
