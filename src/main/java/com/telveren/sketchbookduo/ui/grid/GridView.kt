package com.telveren.sketchbookduo.ui.grid

import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp

private const val TAG_SEND = "GridSend"

@Composable
private fun AutoSizeSingleLineText(
    text: String,
    color: Color,
    modifier: Modifier = Modifier,
    maxFontSizeSp: Float = 14f,
    minFontSizeSp: Float = 10f,
) {
    val measurer = rememberTextMeasurer()
    val density = LocalDensity.current
    BoxWithConstraints(modifier = modifier) {
        val maxWidthPx = with(density) { maxWidth.toPx() }
        // With no width to measure against, nothing is drawn.
        if (maxWidthPx <= 0f) return@BoxWithConstraints

        // Binary search for the largest font size that still fits on one line.
        var low = minFontSizeSp
        var high = maxFontSizeSp
        // If even the minimum size overflows, this stays at the minimum and the Text clips the
        // excess.
        var best = minFontSizeSp
        // Ten halvings shrink the default 4sp range (14 to 10) to about 0.004sp, finer than any
        // visible size step.
        repeat(10) {
            val mid = (low + high) / 2f
            // Wrapping is disabled so the measured width is that of one unbroken line.
            val result = measurer.measure(
                text = AnnotatedString(text),
                style = TextStyle(fontSize = mid.sp),
                overflow = TextOverflow.Clip,
                softWrap = false,
                maxLines = 1,
            )
            if (result.size.width <= maxWidthPx) {
                best = mid
                low = mid
            } else {
                high = mid
            }
        }

        Text(
            text = text,
            modifier = Modifier.fillMaxWidth(),
            color = color,
            fontSize = best.sp,
            textAlign = TextAlign.Center,
            overflow = TextOverflow.Clip,
            softWrap = false,
            maxLines = 1,
        )
    }
}
