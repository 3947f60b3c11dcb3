/*
 * Yields an offset with padPx rounded to whole pixels as both x and y, so 12.6 gives (13, 13).
 */
package com.telveren.sketchbookduo.ui.grid

import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntOffset
import kotlin.math.roundToInt

private class GridItemOffsetProvider(private val padPx: Float) : (Density) -> IntOffset {
    override fun invoke(density: Density): IntOffset =
        IntOffset(padPx.roundToInt(), padPx.roundToInt())
}
