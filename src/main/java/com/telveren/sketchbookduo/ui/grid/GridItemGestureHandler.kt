package com.telveren.sketchbookduo.ui.grid

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.awaitTouchSlopOrCancellation
import androidx.compose.foundation.gestures.drag
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.consumeDownChange
import com.telveren.sketchbookduo.TextItem
import kotlin.jvm.internal.Ref

/**
 * One gesture on one item: down, then either a drag past slop or a tap. gestureStartedOnItem is
 * true for the whole gesture, even on early return or cancellation.
 */
internal class GridItemGestureHandler(
    private val gestureStartedOnItem: MutableState<Boolean>,
    private val item: TextItem,
    private val onItemTap: (TextItem) -> Unit,
    private val draggingItemDelegate: MutableState<TextItem?>,
    private val xDelegate: State<Float>,
    private val yDelegate: State<Float>,
    private val cellSizePx: Float,
    private val kind: GridKind,
    private val onItemMove: (TextItem, Float, Float) -> Unit
) {
    suspend operator fun AwaitPointerEventScope.invoke() {
        gestureStartedOnItem.value = true
        try {
        // Accepts an already consumed down, so a parent handler does not block the item.
        val down = awaitFirstDown(requireUnconsumed = false)
        down.consumeDownChange()
        val dragging = draggingItemDelegate.readDraggingItem()
        // Another item is already being dragged; ignore this gesture.
        if (dragging != null && dragging != item) {
            return
        }
        // Starts from the last known position in cells; the handlers then mutate these refs.
        val currentX = Ref.FloatRef().apply { element = startX(xDelegate) }
        val currentY = Ref.FloatRef().apply { element = startY(yDelegate) }
        val touchSlopChange = awaitTouchSlopOrCancellation(
            pointerId = down.id,
            onTouchSlopReached = GridItemSlopChangeHandler(
                item = item,
                cellSizePx = cellSizePx,
                currentX = currentX,
                kind = kind,
                currentY = currentY,
                onItemMove = onItemMove,
                draggingItemDelegate = draggingItemDelegate
            )
        )
        // Null means the pointer went up or was cancelled before slop, so no drag happened.
        if (touchSlopChange != null) {
            drag(
                touchSlopChange.id,
                GridItemDragChangeHandler(
                    cellSizePx = cellSizePx,
                    currentX = currentX,
                    kind = kind,
                    currentY = currentY,
                    onItemMove = onItemMove,
                    item = item
                )
            )
            // Releases the claim only if this item still holds it.
            if (draggingItemDelegate.readDraggingItem() == item) {
                draggingItemDelegate.writeDraggingItem(null)
            }
        } else {
            // A press that ends before slop is a tap; a drag is not.
            onItemTap(item)
        }
        } finally {
            // Runs on every exit, including cancellation, so the flag cannot stay set.
            gestureStartedOnItem.value = false
        }
    }
}

/** The item that holds the drag claim, or null. */
internal fun MutableState<TextItem?>.readDraggingItem(): TextItem? = value

internal fun MutableState<TextItem?>.writeDraggingItem(item: TextItem?) {
    value = item
}

/** Position in cells at the start of a gesture. */
internal fun startX(xDelegate: State<Float>): Float = xDelegate.value

internal fun startY(yDelegate: State<Float>): Float = yDelegate.value
