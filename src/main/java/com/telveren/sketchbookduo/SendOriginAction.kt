/*
 * Callback that starts sendOriginAndReport in a new coroutine on sendScope, so the caller returns
 * at once while the origin request and its banner run asynchronously.
 */
package com.telveren.sketchbookduo

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class SendOriginAction(
    private val sendScope: CoroutineScope,
    private val manager: MB3ConnectionManager,
    private val bannerIsError: MutableState<Boolean>,
    private val bannerMessage: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        sendScope.launch {
            sendOriginAndReport(manager, sendScope, bannerIsError, bannerMessage)
        }
    }
}
