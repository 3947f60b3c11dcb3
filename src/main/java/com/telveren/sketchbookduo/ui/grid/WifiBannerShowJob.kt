/*
 * Waits 650 ms, then, if the device was connected when the job was built, sets the banner message,
 * bumps the nonce and marks the banner shown this session.
 */
package com.telveren.sketchbookduo.ui.grid

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

private class WifiBannerShowJob(
    private val isDeviceConnected: Boolean,
    private val wifiBannerMessage: MutableState<String>,
    private val wifiBannerText: String,
    private val wifiBannerNonce: MutableIntState,
    private val wifiBannerShownThisSession: MutableState<Boolean>
) {
    suspend operator fun invoke() {
        delay(650)
        if (isDeviceConnected) {
            wifiBannerMessage.value = wifiBannerText
            // The nonce changes on each show even when the text is the same.
            wifiBannerNonce.intValue += 1
            wifiBannerShownThisSession.value = true
        }
    }
}
