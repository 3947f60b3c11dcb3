/*
 * Adds each drag delta to the shared offset, which never goes below zero.
 */
package com.telveren.sketchbookduo

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputChange

import kotlin.ranges.coerceAtLeast

class SettingsDragHandler(
    private val dragOffset: MutableState<Float>
) : (PointerInputChange, Float) -> Unit {
    override fun invoke(change: PointerInputChange, dragAmount: Float) {
        // For example, an offset of 10 with a dragAmount of -25 gives -15, which is clamped to 0.
        dragOffset.value = (dragOffset.value + dragAmount).coerceAtLeast(0f)
    }
}
