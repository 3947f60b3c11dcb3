/*
 * Called when the press moves past touch slop: it claims the drag for this item in
 * draggingItemDelegate, adds the overshoot past slop, in cells, to the shared position refs,
 * clamps it to the grid and reports it via onItemMove. Later moves go through the drag change
 * handler, which continues from these refs.
 */
package com.telveren.sketchbookduo.ui.grid

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputChange
import androidx.compose.ui.input.pointer.consumePositionChange
import com.telveren.sketchbookduo.TextItem
import kotlin.jvm.internal.Ref
import kotlin.ranges.coerceIn

internal class GridItemSlopChangeHandler(
    private val item: TextItem,
    private val cellSizePx: Float,
    private val currentX: Ref.FloatRef,
    private val kind: GridKind,
    private val currentY: Ref.FloatRef,
    private val onItemMove: (TextItem, Float, Float) -> Unit,
    private val draggingItemDelegate: MutableState<TextItem?>
) : (PointerInputChange, Offset) -> Unit {
    override fun invoke(
        change: PointerInputChange,
        over: Offset
    ) {
        change.consumePositionChange()
        // Claiming only here means a tap, which never reaches slop, leaves the claim untouched.
        draggingItemDelegate.writeDraggingItem(item)
        val deltaCellsX = over.x / cellSizePx
        val deltaCellsY = over.y / cellSizePx
        currentX.element = (currentX.element + deltaCellsX).coerceIn(
            0f,
            kind.cols - 0.001f
        )
        currentY.element = (currentY.element + deltaCellsY).coerceIn(
            0f,
            kind.rows - 0.001f
        )
        onItemMove(item, currentX.element, currentY.element)
    }
}
