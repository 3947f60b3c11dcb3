package com.telveren.sketchbookduo

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.zIndex
import com.telveren.sketchbookduo.ui.grid.GridKind
import kotlin.math.roundToInt

/**
 * Grid ACGrid multicapa: líneas de la grilla, capa de interacción y texto por encima.
 *
 * - [kind]: columnas y filas de la grilla. Si cols/rows son 0 (o no hay espacio) se renderiza una caja vacía.
 * - Celdas cuadradas: el tamaño de celda es el menor entre ancho/cols y alto/rows.
 * - Toque en celda → onGridTap(x,y).
 * - Toque en ítem de texto → onItemTap(item).
 * - Drag de ítem → onItemMove(item, xCeld, yCeld).
 */
@Composable
fun ACGridView(
    kind: GridKind,
    items: List<TextItem>,
    modifier: Modifier = Modifier,
    onGridTap: (xCell: Float, yCell: Float) -> Unit = { _, _ -> },
    onItemTap: (TextItem) -> Unit = {},
    onItemMove: (item: TextItem, xNew: Float, yNew: Float) -> Unit = { _, _, _ -> },
) {
    BoxWithConstraints(modifier) {
        val density = LocalDensity.current
        val maxWpx = with(density) { maxWidth.toPx() }
        val maxHpx = with(density) { maxHeight.toPx() }

        // Zero or negative cols/rows or space would make cell zero or undefined, so return early
        // before any division.
        if (kind.cols <= 0 || kind.rows <= 0 || maxWpx <= 0f || maxHpx <= 0f) {
            // Sin columnas/filas o sin espacio: caja vacía.
            Box(Modifier.fillMaxSize())
            return@BoxWithConstraints
        }

        val cols = kind.cols
        val rows = kind.rows
        // Cells are square: the smaller of width/cols and height/rows. Example: 300x200px with 3x4
        // cells gives min(100, 50) = 50px. The floor of 1px keeps the divisions by cell in the tap
        // and drag code away from zero.
        val cell = minOf(maxWpx / cols, maxHpx / rows).coerceAtLeast(1f)
        val gridWpx = cols * cell
        val gridHpx = rows * cell
        val origin = Offset(0f, 0f)

        // Caja contenedora: gestos de tap sobre la grilla.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .pointerInput(kind, cell, items, onItemTap, onGridTap) {
                    detectTapGestures { tap ->
                        if (tap.x < origin.x || tap.y < origin.y ||
                            tap.x > origin.x + gridWpx || tap.y > origin.y + gridHpx) return@detectTapGestures
                        val xCell = (tap.x - origin.x) / cell
                        val yCell = (tap.y - origin.y) / cell
                        // A tap picks the first item whose truncated cell matches the tapped cell.
                        // It only looks at the item's top-left cell, so a tap on the rest of a
                        // wide text falls through to onGridTap unless the overlay box catches it
                        // first.
                        val item = items.firstOrNull { it.x.value.toInt() == xCell.toInt() && it.y.value.toInt() == yCell.toInt() }
                        if (item != null) onItemTap(item) else onGridTap(xCell, yCell)
                    }
                },
            contentAlignment = Alignment.TopStart
        ) {
            // Capa Canvas: líneas y borde de la grilla.
            GridLinesCanvas(
                cols = cols,
                rows = rows,
                cellPx = cell,
                origin = origin,
                lineColor = Color.Gray.copy(alpha = 0.3f),
                borderColor = Color.Gray.copy(alpha = 0.6f),
            )

            // Capa de interacción: cajas invisibles por ítem para tap y drag.
            TextItemInteractionOverlay(
                kind = kind,
                items = items,
                cell = cell,
                origin = origin,
                onItemTap = onItemTap,
                onItemMove = onItemMove,
            )

            // Capa de dibujo: texto de cada ítem con su altura en celdas.
            TextItemsOverlay(
                items = items,
                cell = cell,
                rows = rows,
                origin = origin,
            )
        }
    }
}

/**
 * Capa de interacción: cada [TextItem] tiene una caja invisible en su posición
 * (origin + cell * x, origin + cell * y), del tamaño del texto medido más un margen.
 * Soporta tap y drag (mover en celdas).
 */
@Composable
private fun TextItemInteractionOverlay(
    kind: GridKind,
    items: List<TextItem>,
    cell: Float,
    origin: Offset,
    onItemTap: (TextItem) -> Unit,
    onItemMove: (TextItem, Float, Float) -> Unit,
) {
    // Mide el texto para dimensionar la caja de cada ítem.
    val textMeasurer = rememberTextMeasurer()
    val density = LocalDensity.current

    // Posición (en celdas) del ítem durante el drag.
    val startX = remember { mutableStateOf(0f) }
    val startY = remember { mutableStateOf(0f) }

    // Estado observado de cada ítem.
    val snapshots = items.map { item ->
        val text by item.text.collectAsState()
        val x by item.x.collectAsState()
        val y by item.y.collectAsState()
        val height by item.height.collectAsState()
        item to TextItemSnapshot(text, x, y, height)
    }

    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        for ((item, snap) in snapshots) {
            val pxItemX = origin.x + snap.x * cell
            val pxItemY = origin.y + snap.y * cell
            val pxCellh = (snap.height * cell).coerceAtLeast(1f)

            // Font size in sp is the item height in px divided by px per sp. Example: cell 40px,
            // height 1 → 40px; at density 2 and fontScale 1 that is 20sp. It is clamped to
            // 8..72sp, so a very tall or very short item is drawn at a different height than its
            // cells.
            val pxPerSp = density.density * density.fontScale
            val fontSizeSp = (if (pxPerSp > 0f) pxCellh / pxPerSp else 12f).coerceIn(8f, 72f)

            val naturalLayout = textMeasurer.measure(
                text = snap.text,
                style = TextStyle(color = Color.Black, fontSize = fontSizeSp.sp, fontFamily = FontFamily.Default),
                overflow = TextOverflow.Clip
            )
            val naturalWpx = naturalLayout.size.width.toFloat().coerceAtLeast(1f)
            val naturalHpx = naturalLayout.size.height.toFloat().coerceAtLeast(1f)

            // Caja del texto medido con un margen de 4dp por lado.
            val padPx = with(density) { 4.dp.toPx() }
            // The box is grown by the padding on every side, so it starts padPx above and to the
            // left of the text's top-left corner.
            val boxLeft = pxItemX - padPx
            val boxTop = pxItemY - padPx
            val boxW = naturalWpx + 2 * padPx
            val boxH = 2 * padPx + naturalHpx

            val boxWDp = with(density) { boxW.toDp() }
            val boxHDp = with(density) { boxH.toDp() }

            Box(
                Modifier
                    .offset { IntOffset(boxLeft.roundToInt(), boxTop.roundToInt()) }
                    .size(boxWDp, boxHDp)
                    .zIndex(2f) // por encima del Canvas inferior
                    .clickable { onItemTap(item) }
                    .pointerInput(kind, cell, item) {
                        // The drag accumulates the finger delta in cells, starting from the item's
                        // position at drag start, read from the item itself since this block
                        // outlives the snapshot it was built with. It reports a fractional
                        // position each frame, with no snapping. Example: cell 50px, a 25px drag
                        // moves the item by 0.5 cells.
                        detectDragGestures(
                            onDragStart = {
                                onItemTap(item)
                                startX.value = item.x.value
                                startY.value = item.y.value
                            },
                            onDragEnd = {
                                onItemTap(item)
                            },
                            onDragCancel = {},
                            onDrag = { change, dragAmount ->
                                change.consume()
                                startX.value += dragAmount.x / cell
                                startY.value += dragAmount.y / cell
                                onItemMove(item, startX.value, startY.value)
                            },
                        )
                    }
            )
        }
    }
}

@Composable
private fun GridLinesCanvas(
    cols: Int,
    rows: Int,
    cellPx: Float,
    origin: Offset,
    lineColor: Color,
    borderColor: Color,
) {
    Canvas(Modifier.fillMaxSize()) {
        val gridW = cols * cellPx
        val gridH = rows * cellPx
        // 0..cols is inclusive, giving cols + 1 vertical lines so the last edge is drawn too. The
        // same holds for rows.
        for (c in 0..cols) {
            val x = origin.x + c * cellPx
            drawLine(lineColor, start = Offset(x, origin.y), end = Offset(x, origin.y + gridH), strokeWidth = 1f)
        }
        for (r in 0..rows) {
            val y = origin.y + r * cellPx
            drawLine(lineColor, start = Offset(origin.x, y), end = Offset(origin.x + gridW, y), strokeWidth = 1f)
        }
        // The border is drawn after the inner lines and thicker, so it overlays the outer grid
        // lines.
        val sw = 2f
        drawLine(borderColor, Offset(origin.x, origin.y), Offset(origin.x + gridW, origin.y), strokeWidth = sw)
        drawLine(borderColor, Offset(origin.x, origin.y), Offset(origin.x, origin.y + gridH), strokeWidth = sw)
        drawLine(borderColor, Offset(origin.x + gridW, origin.y), Offset(origin.x + gridW, origin.y + gridH), strokeWidth = sw)
        drawLine(borderColor, Offset(origin.x, origin.y + gridH), Offset(origin.x + gridW, origin.y + gridH), strokeWidth = sw)
    }
}

@Composable
private fun TextItemsOverlay(
    items: List<TextItem>,
    cell: Float,
    rows: Int,
    origin: Offset,
) {
    val textMeasurer = rememberTextMeasurer()
    val density = LocalDensity.current

    // Estado observado de cada ítem.
    val snapshots = items.map { item ->
        val text by item.text.collectAsState()
        val x by item.x.collectAsState()
        val y by item.y.collectAsState()
        val height by item.height.collectAsState()
        TextItemSnapshot(text, x, y, height)
    }

    Canvas(Modifier.fillMaxSize()) {
        for (snap in snapshots) {
            val pxItemX = origin.x + snap.x * cell
            val pxItemY = origin.y + snap.y * cell // borde superior del texto

            // Altura del texto en px según su altura en celdas.
            val pxCellh = (snap.height * cell).coerceAtLeast(1f)

            // Píxeles por sp: density * fontScale.
            val pxPerSp = density.density * density.fontScale
            // Uses the same formula and clamp as the interaction layer, so the tap box matches the
            // drawn text. If either one changes, change both.
            val fontSizeSp = (if (pxPerSp > 0f) pxCellh / pxPerSp else 12f).coerceIn(8f, 72f)

            val layout = textMeasurer.measure(
                text = snap.text,
                style = TextStyle(color = Color.Black, fontSize = fontSizeSp.sp, fontFamily = FontFamily.Default),
            )
            drawText(
                layout,
                topLeft = Offset(pxItemX, pxItemY),
            )
        }
    }
}
