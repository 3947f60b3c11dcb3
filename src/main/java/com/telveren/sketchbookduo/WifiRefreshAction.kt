/*
 * Handles a Wi‑Fi refresh request. It checks location permission, refreshes the tracker and
 * reports the outcome through showBanner, using the given scope and banner states. Without
 * permission it shows a 4-second error banner and skips the refresh. Otherwise it shows a
 * 1.5-second info banner that names the SSID when one is known.
 */
package com.telveren.sketchbookduo

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class WifiRefreshAction(
    private val wifiTracker: WifiManagerTracker,
    private val hasLocationPermission: MutableState<Boolean>,
    private val sendScope: CoroutineScope,
    private val bannerIsError: MutableState<Boolean>,
    private val bannerMessage: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        if (!hasLocationPermission.value) {
            showBanner(
                sendScope,
                bannerIsError,
                bannerMessage,
                "Enable Location permission to detect MB3 / PM2 Wi‑Fi",
                isError = true,
                autoHideMs = 4000L,
            )
            return
        }
        wifiTracker.refresh()
        // The SSID is read after refresh(). A null or blank SSID gives the plain message, while
        // "Home" gives "Refreshing Wi‑Fi… (Home)".
        val ssid = wifiTracker.currentSsidOrNull()
        if (ssid.isNullOrBlank()) {
            showBanner(
                sendScope,
                bannerIsError,
                bannerMessage,
                "Refreshing Wi‑Fi…",
                isError = false,
                autoHideMs = 1500L,
            )
            return
        }
        showBanner(
            sendScope,
            bannerIsError,
            bannerMessage,
            "Refreshing Wi‑Fi… ($ssid)",
            isError = false,
            autoHideMs = 1500L,
        )
    }
}
