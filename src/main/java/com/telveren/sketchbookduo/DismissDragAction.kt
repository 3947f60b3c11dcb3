/*
 * Calls onDismiss only when the shared drag offset is strictly above the threshold, then resets
 * the offset to zero either way.
 */
package com.telveren.sketchbookduo

import androidx.compose.runtime.MutableState

class DismissDragAction(
    private val dismissDragThreshold: Float,
    private val onDismiss: () -> Unit,
    private val dragOffset: MutableState<Float>
) : () -> Unit {
    override fun invoke() {
        if (dragOffset.value > dismissDragThreshold) {
            onDismiss()
        }
        dragOffset.value = 0f
    }
}
