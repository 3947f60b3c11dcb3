/*
 * Turns a left and top pixel position into a whole-pixel offset that is moved up and left by
 * padPx. The density argument is ignored, so the result depends only on the three constructor
 * values. For example, pxLeft 10.4, padPx 4 and pyTop 20.6 give IntOffset(6, 17).
 */
package com.telveren.sketchbookduo.ui.grid

import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntOffset
import kotlin.math.roundToInt

private class GridViewCellOffset(
                                            private val pxLeft: Float,
                                            private val padPx: Float,
                                            private val pyTop: Float
                                        ) : (Density) -> IntOffset {
                                            /**
                                             * roundToInt throws IllegalArgumentException if either
                                             * difference is NaN.
                                             */
                                            override fun invoke(density: Density): IntOffset =
                                                // Subtract padPx so the canvas is shifted
                                                // up and left by the pad.
                                                IntOffset((pxLeft - padPx).roundToInt(), (pyTop - padPx).roundToInt())
                                        }
