/*
 * Sends an origin request through the connection manager and turns its Result into a banner
 * message and error flag.
 */
package com.telveren.sketchbookduo

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal suspend fun sendOriginAndReport(
    manager: MB3ConnectionManager,
    sendScope: CoroutineScope,
    bannerIsError: MutableState<Boolean>,
    bannerMessage: MutableState<String?>,
) {
    val res = manager.sendOrigin()
    // A failed or null result becomes an empty string, so neither marker check can match.
    val text = res.getOrNull() ?: ""
    // Branches are tried in order, so a reply holding both markers counts as @ACK; a failure shows
    // the exception message, or a generic text, for 3500L.
    when {
        res.isSuccess && text.contains("@ACK") -> showBanner(sendScope, bannerIsError, bannerMessage, "Origin successful", false)
        res.isSuccess && text.contains("@NAK") -> showBanner(sendScope, bannerIsError, bannerMessage, "Origin failed (@NAK)", true)
        res.isSuccess -> showBanner(sendScope, bannerIsError, bannerMessage, "Origin sent", false)
        else -> showBanner(sendScope, bannerIsError, bannerMessage, res.exceptionOrNull()?.message ?: "Origin failed", true, 3500L)
    }
}
