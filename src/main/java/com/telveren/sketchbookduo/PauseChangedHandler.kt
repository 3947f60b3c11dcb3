/*
 * Passes each pause flag unchanged to the wrapped onPauseChanged callback.
 */
package com.telveren.sketchbookduo

class PauseChangedHandler(
    private val onPauseChanged: (Boolean) -> Unit
) : (Boolean) -> Unit {
    override fun invoke(it: Boolean) {
        onPauseChanged(it)
    }
}
