/*
 * Handles pointer input for one grid item: unless the text item editor is open or the cell size is
 * not positive, it builds one gesture handler and runs it for each gesture in turn. The handler
 * shares the drag claim passed here, so an item whose gesture begins while another item holds that
 * claim ignores the gesture.
 */
package com.telveren.sketchbookduo.ui.grid

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import com.telveren.sketchbookduo.TextItem

private class GridItemPointerInputHandler(
    private val isTextItemEditorOpen: Boolean,
    private val cellSizePx: Float,
    private val gestureStartedOnItem: MutableState<Boolean>,
    private val item: TextItem,
    private val onItemTap: (TextItem) -> Unit,
    private val draggingItemDelegate: MutableState<TextItem?>,
    private val xDelegate: State<Float>,
    private val yDelegate: State<Float>,
    private val kind: GridKind,
    private val onItemMove: (TextItem, Float, Float) -> Unit
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        if (isTextItemEditorOpen) return
        // Otherwise dividing pixel deltas by the cell size would give infinite or NaN cell
        // positions.
        if (cellSizePx <= 0f) return
        val gestureHandler = GridItemGestureHandler(
            gestureStartedOnItem = gestureStartedOnItem,
            item = item,
            onItemTap = onItemTap,
            draggingItemDelegate = draggingItemDelegate,
            xDelegate = xDelegate,
            yDelegate = yDelegate,
            cellSizePx = cellSizePx,
            kind = kind,
            onItemMove = onItemMove
        )
        awaitEachGesture {
            with(gestureHandler) { invoke() }
        }
    }
}
