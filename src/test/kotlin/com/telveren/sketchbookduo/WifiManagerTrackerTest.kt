/*
 * Checks WifiManagerTracker against network states set through setWifi. read() builds a fresh
 * tracker each time, refreshes it once, and returns the SSID it reports with whether that counts
 * as the MB3 / PM2 Wi‑Fi.
 */
package com.telveren.sketchbookduo

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

/** The tracker's rules: SSID cleaning, the PM2/MB3 prefix and the unvalidated-Wi‑Fi fallback. */
@RunWith(RobolectricTestRunner::class)
class WifiManagerTrackerTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()

    private fun read(): Pair<String?, Boolean> {
        val tracker = WifiManagerTracker(context)
        tracker.refresh()
        return tracker.currentSsidOrNull() to tracker.isOnPm2OrMb3Wifi()
    }

    @Test
    fun ssidIsCleanedAndMatchedByPrefix() {
        setWifi(" mb3-7 ", validated = true)
        // The SSID comes back unchanged, spaces included, yet still matches, so the match ignores
        // the spaces and the lower case.
        assertEquals(" mb3-7 " to true, read())
        setWifi("PM2_x", validated = true)
        assertEquals("PM2_x" to true, read())
        setWifi("HomeMB3", validated = false)
        // MB3 only counts at the start, and a readable non-matching SSID stays false even when
        // unvalidated.
        assertEquals("HomeMB3" to false, read())
    }

    @Test
    fun unreadableSsidFallsBackToUnvalidatedWifiAndNoWifiTransportIsNeverTheDevice() {
        setWifi(null, validated = false)
        // With no SSID, an unvalidated Wi‑Fi counts as the device's, while a validated one does
        // not.
        assertEquals(null to true, read())
        setWifi(null, validated = true)
        assertEquals(null to false, read())
        setWifi("MB3-01", validated = false)
        val cm = context.getSystemService(ConnectivityManager::class.java)
        val cellular = ShadowNetworkCapabilities.newInstance()
        shadowOf(cellular).addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
        // Once every network reports only cellular transport, the SSID is still read but never
        // counts as the device's.
        cm.allNetworks.forEach { shadowOf(cm).setNetworkCapabilities(it, cellular) }
        assertEquals("MB3-01" to false, read())
    }
}
