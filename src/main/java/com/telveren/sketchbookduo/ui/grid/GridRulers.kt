/*
 * Draws numeric rulers for a grid: a row of column numbers along the top and a column of row
 * numbers down the side. Each ruler splits its total size into equal cells, one per index. Both
 * rulers thin their labels with the same integer step rule and always keep the first and last
 * index. The left ruler uses 8 instead of 16 and accepts a caller modifier.
 */
package com.telveren.sketchbookduo.ui.grid

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.max
import kotlin.math.min

@Composable
fun TopRuler(cols: Int, totalWidth: Dp) {
    val maxTicks = 16
    // Label only every step-th column (plus the last) so at most maxTicks labels appear
    val step = max(1, cols / min(maxTicks, cols))

    Row(
        modifier = Modifier.width(totalWidth),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        for (i in 1..cols) {
            // (i - 1) % step keeps index 1 and every step-th index after it, and i == cols adds
            // the last index even when it is off the step.
            val show = ((i - 1) % step == 0) || i == cols
            Box(
                modifier = Modifier.width(totalWidth / cols),
                contentAlignment = Alignment.Center
            ) {
                if (show) {
                    Text(
                        text = i.toString(),
                        color = Color.Black.copy(alpha = 0.7f),
                        fontSize = 10.sp,
                        textAlign = TextAlign.Center,
                        softWrap = false,
                        maxLines = 1
                    )
                }
            }
        }
    }
}

@Composable
fun LeftRuler(rows: Int, totalHeight: Dp, modifier: Modifier = Modifier) {
    val maxTicks = 8
    // Label only every step-th row (plus the last) so at most maxTicks labels appear
    val step = max(1, rows / min(maxTicks, rows))

    Column(
        modifier = modifier.height(totalHeight),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        for (i in 1..rows) {
            val show = ((i - 1) % step == 0) || i == rows
            Box(
                modifier = Modifier
                    .height(totalHeight / rows)
                    .fillMaxWidth(),
                contentAlignment = Alignment.CenterEnd
            ) {
                if (show) {
                    Text(
                        text = i.toString(),
                        modifier = Modifier.padding(end = 2.dp),
                        color = Color.Black.copy(alpha = 0.7f),
                        fontSize = 10.sp,
                        textAlign = TextAlign.End,
                        softWrap = false,
                        maxLines = 1
                    )
                }
            }
        }
    }
}
