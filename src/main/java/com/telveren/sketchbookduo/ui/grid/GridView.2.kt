package com.telveren.sketchbookduo.ui.grid

import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color

// Draws a cols x rows grid of thin lines with a slightly thicker border around it.
@Composable
private fun GridCanvas(
    cols: Int,
    rows: Int,
    modifier: Modifier = Modifier,
    gridLine: Color,
    borderLine: Color,
) {
    Canvas(modifier = modifier) {
        // With no columns or rows the cell size would divide by zero, so nothing is drawn, not
        // even the border.
        if (cols <= 0 || rows <= 0) return@Canvas
        val cw = size.width / cols
        val rh = size.height / rows

        // Vertical lines
        for (c in 0..cols) {
            // The range includes cols, so cols + 1 lines are drawn: a width of 200 with 4 columns
            // gives x = 0, 50, 100, 150, 200.
            val x = (c * cw)
            drawLine(color = gridLine, start = Offset(x, 0f), end = Offset(x, size.height), strokeWidth = 1f)
        }
        // Horizontal lines
        for (r in 0..rows) {
            val y = (r * rh)
            drawLine(color = gridLine, start = Offset(0f, y), end = Offset(size.width, y), strokeWidth = 1f)
        }

        // Border
        drawLine(borderLine, Offset(0f, 0f), Offset(size.width, 0f), strokeWidth = 1.5f)
        drawLine(borderLine, Offset(size.width, 0f), Offset(size.width, size.height), strokeWidth = 1.5f)
        drawLine(borderLine, Offset(size.width, size.height), Offset(0f, size.height), strokeWidth = 1.5f)
        drawLine(borderLine, Offset(0f, size.height), Offset(0f, 0f), strokeWidth = 1.5f)
    }
}
