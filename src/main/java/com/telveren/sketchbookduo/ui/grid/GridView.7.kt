package com.telveren.sketchbookduo.ui.grid

import androidx.compose.foundation.layout.offset
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.LineHeightStyle
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.sp
import androidx.compose.runtime.collectAsState
import com.telveren.sketchbookduo.TextItem
import kotlin.math.roundToInt
import kotlin.ranges.coerceAtLeast

// Draws the characters of one text item on the grid, scaled and positioned from
// the item's own values and the cell size.
@Composable
private fun TextItemOnGrid(item: TextItem, cellSizePx: Float, rows: Int) {
    val text by item.text.collectAsState()
    val x by item.x.collectAsState()
    val y by item.y.collectAsState()
    val height by item.height.collectAsState()
    val widthRatio by item.widthPercentage.collectAsState()
    val spacing by item.spacing.collectAsState()

    val density = LocalDensity.current

    // Convert perámetros a píxeles
    val px = (x * cellSizePx).coerceAtLeast(0f)
    // y marks the bottom edge and is not clamped, so text may extend above the top.
    val pyBottomLeft = (y * cellSizePx)
    val heightPx = (height * cellSizePx).coerceAtLeast(1f)
    val spacingPx = (spacing * cellSizePx).coerceAtLeast(0f)

    val textMeasurer = rememberTextMeasurer()
    // Pixels per sp include the user's font scale. For example, density 2 and fontScale 1.5 give
    // 3px per sp.
    val pxPerSp = with(density) { density.density * density.fontScale }
    // Initial guess, but corrected below
    val fontSizeSpGuess = (heightPx / pxPerSp).coerceAtLeast(0.01f)
    val refLayoutGuess = textMeasurer.measure(text = "H", style = styleFor(fontSizeSpGuess), overflow = TextOverflow.Clip)
    val refBoxGuess = refLayoutGuess.getBoundingBox(0)
    val refHGuess = (refBoxGuess.bottom - refBoxGuess.top).coerceAtLeast(0.001f)
    // Font size scales the measured ink height of "H" linearly, so one rescale makes that height
    // equal heightPx. For example, a 20sp guess giving a 14px "H" with a 28px target becomes 40sp.
    val fontSizeSp = (heightPx / refHGuess * fontSizeSpGuess).coerceAtLeast(0.01f)

    val style = styleFor(fontSizeSp)
    val refLayout = textMeasurer.measure(text = "H", style = style, overflow = TextOverflow.Clip)
    val refBox = refLayout.getBoundingBox(0)
    val refW = (refBox.right - refBox.left).coerceAtLeast(0.001f)
    val refH = (refBox.bottom - refBox.top).coerceAtLeast(0.001f)

    // The ratio is held at 0.05 or more so glyphs never collapse to zero width.
    val widthRatioClamped = widthRatio.coerceAtLeast(0.05f)
    val targetCharWidthPx = (heightPx * widthRatioClamped).coerceAtLeast(1f)
    // This is the horizontal stretch that makes the "H" box width match the target. For example,
    // height 40px at ratio 0.5 gives 20px, and with refW 25px the stretch is 0.8.
    val sx = (targetCharWidthPx / refW).coerceAtLeast(0.01f)
    // Height is already matched through the font size, so only width is scaled.
    val sy = 1f // mantener consistencia en altura

    val charWidthPx = targetCharWidthPx
    val textWidthPx = if (text.length > 1) charWidthPx + (text.length - 1) * spacingPx else charWidthPx
    val textHeightPx = heightPx

    // En top-left coordinates de Box:
    val pyTop = pyBottomLeft - textHeightPx

    // position x: center of first char = px + charWidth/2.
    // The glyph's bounding box is offset from the layout origin, so shift left by its scaled center.
    val pxLeft = px + (charWidthPx / 2f) - (refBox.center.x * sx)

    text.forEachIndexed { idx, ch ->
        val charLeftPx = pxLeft + (idx.toFloat() * spacingPx)
        // Each character is drawn separately, with lefts spacingPx apart. Spacing smaller than the
        // character width overlaps them, and empty text draws nothing.
        Text(
            text = ch.toString(),
            color = Color.Black,
            style = style,
            modifier = Modifier
                .offset(
                    remember<Density.() -> IntOffset>(charLeftPx, pyTop) {
                        { IntOffset(charLeftPx.roundToInt(), pyTop.roundToInt()) }
                    }
                )
                .graphicsLayer(
                    scaleX = sx,
                    scaleY = sy,
                    transformOrigin = TransformOrigin(0f, 0f)
                )
        )
    }
}

private fun styleFor(spVal: Float) = TextStyle(
    fontSize = spVal.sp,
    platformStyle = PlatformTextStyle(includePlatformFontPadding = false),
    lineHeightStyle = LineHeightStyle(
        alignment = LineHeightStyle.Alignment.Proportional,
        trim = LineHeightStyle.Trim.None
    )
)
