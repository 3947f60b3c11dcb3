/*
 * Applies each pointer move of an ongoing drag to an item: the pixel delta is divided by the cell
 * size, added to the shared position refs, clamped to the grid, and sent to onItemMove. Zero
 * deltas are skipped. The refs are shared with the slop handler, so dragging continues from the
 * position reached at slop.
 */
package com.telveren.sketchbookduo.ui.grid

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputChange
import androidx.compose.ui.input.pointer.consumePositionChange
import androidx.compose.ui.input.pointer.positionChange
import com.telveren.sketchbookduo.TextItem
import kotlin.jvm.internal.Ref
import kotlin.ranges.coerceIn

internal class GridItemDragChangeHandler(
    private val cellSizePx: Float,
    private val currentX: Ref.FloatRef,
    private val kind: GridKind,
    private val currentY: Ref.FloatRef,
    private val onItemMove: (TextItem, Float, Float) -> Unit,
    private val item: TextItem
) : (PointerInputChange) -> Unit {
    override fun invoke(change: PointerInputChange) {
        val delta = change.positionChange()
        if (delta != Offset.Zero) {
            change.consumePositionChange()
            // With cellSizePx 40, a 20 px move adds 0.5 cells to currentX.
            val deltaCellsX = delta.x / cellSizePx
            val deltaCellsY = delta.y / cellSizePx
            // Keep the position strictly inside the last cell of the grid.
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
}
