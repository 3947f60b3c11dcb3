/*
 * Handles grid taps. For each gesture it waits for a press and its release, then converts the
 * release point from pixels into fractional grid cells and reports them through onGridTap. If
 * autoCreateItemOnTap is set, it also adds a default text item at that spot and passes the item to
 * onItemTap. Gestures flagged in gestureStartedOnItem are skipped, as are gestures whose press or
 * release was consumed or that were cancelled. New items go into itemsState when it is non-null,
 * and otherwise into internalItems.
 */
package com.telveren.sketchbookduo.ui.grid

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

import com.telveren.sketchbookduo.TextItem

private class GridViewPointerInputHandler(
                                    private val cellSizePx: Float,
                                    private val gestureStartedOnItem: MutableState<Boolean>,
                                    private val kind: GridKind,
                                    private val onGridTap: (Float, Float) -> Unit,
                                    private val autoCreateItemOnTap: Boolean,
                                    private val itemsState: SnapshotStateList<TextItem>?,
                                    private val internalItems: SnapshotStateList<TextItem>,
                                    private val onItemTap: (TextItem) -> Unit,
                                ) : PointerInputEventHandler {
                                    override suspend fun PointerInputScope.invoke() {
                                        // With a zero or negative cell size, the pixel-to-cell
                                        // division below would give infinite or meaningless
                                        // values, so the handler returns without watching any
                                        // gestures.
                                        if (cellSizePx <= 0f) return
                                        awaitEachGesture {
                                            // requireUnconsumed = false lets this see a press even
                                            // if another handler already consumed it; the
                                            // isConsumed check below then decides whether to act
                                            // on it.
                                            val down = awaitFirstDown(requireUnconsumed = false)
                                            // A gesture that started on an item is left to the item
                                            if (gestureStartedOnItem.value) {
                                                // Waiting for the release here ends the gesture
                                                // without reporting a grid tap or creating an item.
                                                waitForUpOrCancellation()
                                                return@awaitEachGesture
                                            }
                                            val up = waitForUpOrCancellation()
                                            // A null up means the gesture was cancelled; a
                                            // consumed press or release means another handler took
                                            // the tap, so it is not reported again here.
                                            if (down.isConsumed || up == null || up.isConsumed) return@awaitEachGesture

                                            // This gives the position in cells, clamped from 0 to
                                            // just under the column count so that flooring it
                                            // gives a valid index. For example, with cellSizePx
                                            // 40, x 130 gives 3.25; with cols 3 it becomes 2.999.
                                            val gx = (up.position.x / cellSizePx).coerceIn(0f, kind.cols - 0.001f)
                                            val gy = (up.position.y / cellSizePx).coerceIn(0f, kind.rows - 0.001f)

                                            onGridTap(gx, gy)

                                            // The new item sits at the same fractional cell that
                                            // was passed to onGridTap.
                                            if (autoCreateItemOnTap) {
                                                // spacing works out to 4, which is 0.8 times the
                                                // height of 5.
                                                val newItem = TextItem(
                                                    text = "TEXT",
                                                    x = gx, y = gy,
                                                    height = 5f, angle = 0f, spacing = 5f * 0.8f,
                                                    widthPercentage = 0.6f,
                                                    force = 50, quality = 50,
                                                    font = "F1",
                                                )
                                                (itemsState ?: internalItems).add(newItem)
                                                // The item is added before onItemTap runs, so the
                                                // callback already finds it in the list.
                                                onItemTap(newItem)
                                            }
                                        }
                                    }
                                }
