/*
 * Shows a grid editor with square cells. Text items are placed in grid units and can be tapped,
 * dragged or created with a tap, then sent to a device as generated STM text. GridView holds the
 * screen state. It sizes the cells from the space available and lays an outlined touch target over
 * each item. The overlay records in a map whether the item's glyphs reach past the grid, and the
 * Send action reads that map before it calls StmGenerator and onSendStm. BottomToolbar switches
 * which BottomPopup is shown, and each popup button runs a GridView lambda and then closes the
 * popup. The Wi-Fi banner and the Send banner follow one pattern: set the text, bump a nonce, and
 * an effect keyed on that nonce clears the text after three seconds. The overlay and
 * TextItemOnGrid compute the same glyph geometry from the same item flows, so a change to one must
 * be made to both.
 */
package com.telveren.sketchbookduo.ui.grid

import android.util.Log
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.input.pointer.positionChange
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.LineHeightStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.zIndex
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import com.telveren.sketchbookduo.R
import com.telveren.sketchbookduo.SettingsScreen
import com.telveren.sketchbookduo.StmGenerator
import com.telveren.sketchbookduo.TextItem
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Send
import androidx.compose.material.icons.filled.Smartphone
import androidx.compose.material3.Icon
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.foundation.BorderStroke
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.unit.Density
import kotlin.math.roundToInt
import kotlin.ranges.coerceAtLeast

/**
 * Positions passed to onGridTap and onItemMove are in grid units: a pixel offset divided by the
 * square cell size. Items are read from itemsState first, then from items if it is non-empty, then
 * from a list held inside this composable. Only itemsState and that internal list receive items
 * created by a tap.
 */
@Composable
fun GridView(
    kind: GridKind,
    onGridChanged: (GridKind) -> Unit = {},
    onGridTap: (Float, Float) -> Unit = { _, _ -> },
    onItemTap: (TextItem) -> Unit = {},
    onItemMove: (TextItem, Float, Float) -> Unit = { _, _, _ -> },
    onOpenFileManager: () -> Unit = {},
    isDeviceConnected: Boolean = false,
    onWifiClick: () -> Unit = {},
    onWifiLongPress: () -> Unit = {},
    onSendStm: suspend (String) -> Result<String> = { Result.failure(IllegalStateException("onSendStm not provided")) },
    onOrigin: () -> Unit = {},
    isTextItemEditorOpen: Boolean = false,
    items: List<TextItem> = emptyList(),
    itemsState: SnapshotStateList<TextItem>? = null,
    autoCreateItemOnTap: Boolean = false,

    modifier: Modifier = Modifier,
    outerPadding: Dp = 16.dp,
    backgroundColor: Color = Color(0xFFE6F7EC),
    gridLine: Color = Color.Black.copy(alpha = 0.25f),
    borderLine: Color = Color.Black.copy(alpha = 0.45f)
) {
    // local pause control shown in settings (persists across config changes)
    var pauseEnabled by rememberSaveable { mutableStateOf(false) }
    // whether user opened the settings panel
    var showSettings by remember { mutableStateOf(false) }

    // which popup is currently active from the bottom toolbar
    var activePopup by remember { mutableStateOf<BottomPopupType?>(null) }
    // item currently being dragged
    var draggingItem by remember { mutableStateOf<TextItem?>(null) }
    // whether the pointer gesture started on an existing item
    val gestureStartedOnItem = remember { mutableStateOf(false) }

    // Banner state for Send ACK feedback
    val sendBannerText = remember { mutableStateOf<String?>(null) }
    // Chooses the Send banner colour: true after a successful send, false after a NAK or an
    // out-of-bounds block.
    val sendBannerIsAck = remember { mutableStateOf(true) }
    // Incremented each time a Send banner is posted, so the auto-hide effect restarts even when
    // the same text is posted twice in a row. The restart cancels the earlier delay and gives a
    // fresh three seconds.
    val sendBannerNonce = remember { mutableIntStateOf(0) }
    // Coroutines launched here are tied to this composition and are cancelled when GridView leaves
    // it, including a send still waiting on onSendStm.
    val scope = rememberCoroutineScope()
    // Track out-of-bounds state for each item to block sending while items are outside the grid
    val itemOutOfBoundsMap = remember { mutableStateMapOf<TextItem, Boolean>() }

    // Localized banner strings
    val ackBannerText = stringResource(R.string.banner_marking_ack)
    // stringResource can only be called during composition, so the banner strings are resolved
    // here and then used inside the click lambdas.
    val nakBannerText = stringResource(R.string.banner_marking_nak)
    val oobBannerText = stringResource(R.string.banner_marking_out_of_bounds)

    // Auto-hide Send banner after a delay
    LaunchedEffect(sendBannerNonce.intValue) {
        // The effect also runs on first composition with nonce 0 while the text is still null;
        // this check turns that run into a no-op.
        if (sendBannerText.value != null) {
            // If a new banner bumps the nonce during this delay, this coroutine is cancelled and
            // the new one starts counting from zero.
            delay(3000)
            sendBannerText.value = null
        }
    }

    // internal fallback list shared by gesture handlers and renderer (used when caller doesn't provide a SnapshotStateList)
    val internalItems = remember { mutableStateListOf<TextItem>() }

    // items to render (prefer provided SnapshotStateList, then `items`, then internal fallback)
    val renderItems = itemsState ?: items.takeIf { it.isNotEmpty() } ?: internalItems

    // Banner logic for wifi connection
    val lifecycleOwner = LocalLifecycleOwner.current
    // Resolved during composition for the same reason as the Send banner strings.
    val wifiBannerText = stringResource(R.string.banner_wifi_connected)
    // Null means the banner is hidden; its AnimatedVisibility is driven by this value.
    val wifiBannerMessage = remember { mutableStateOf<String?>(null) }
    // Bumped when the Wi-Fi banner is posted, so that the hide timer below restarts.
    val wifiBannerNonce = remember { mutableIntStateOf(0) }
    // Track if this is the first fully-connected event for this session
    val wifiBannerShownThisSession = remember { mutableStateOf(false) }
    // Allow the Wi-Fi banner again once the app leaves the foreground
    DisposableEffect(lifecycleOwner) {
        // Resetting the flag on ON_STOP lets the banner show again after the app returns to the
        // foreground. The flag is also a key of the effect below, so when the device is still
        // connected the reset relaunches that effect and the banner appears again.
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_STOP) {
                wifiBannerShownThisSession.value = false
            }
        }
        // The observer is removed in onDispose, so a new lifecycleOwner gets a new observer and
        // the old one does not leak.
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }
    // Show Wi-Fi banner on first connection per session
    LaunchedEffect(isDeviceConnected, wifiBannerShownThisSession.value) {
        // Setting the flag first stops this effect from posting again when it relaunches because
        // the flag key changed.
        if (isDeviceConnected && !wifiBannerShownThisSession.value) {
            wifiBannerShownThisSession.value = true
            wifiBannerMessage.value = wifiBannerText
            // The nonce bump is what starts the three-second hide timer.
            wifiBannerNonce.intValue++
        }
    }
    // Auto-hide banner after a delay
    LaunchedEffect(wifiBannerNonce.intValue) {
        // Runs once with nonce 0 at start while no message is set; the null check skips the delay
        // then.
        if (wifiBannerMessage.value != null) {
            delay(3000)
            wifiBannerMessage.value = null
        }
    }

    // Main layout: background box with a top-anchored column
    Box(
        modifier = modifier
            .fillMaxSize()
            .background(backgroundColor)
    ) {
        // Stacks the size title, the weighted grid area and the fixed-height toolbar from top to
        // bottom.
        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {

            // Shows the grid size as columns×rows, for example "10×20".
            Text(
                text = "${kind.cols}×${kind.rows}",
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 6.dp, bottom = 2.dp),
                // Use the app-wide theme typography and only adjust font family, weight and letter spacing
                style = MaterialTheme.typography.titleMedium.copy(
                    fontFamily = FontFamily.SansSerif,
                    fontWeight = FontWeight.Medium,
                    letterSpacing = 1.2.sp
                ),
                textAlign = TextAlign.Center
            )
            // Grid area
            BoxWithConstraints(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .padding(outerPadding)
            ) {
                // The pointer and draw code works in pixels, so the Dp constraints are converted
                // once here.
                val density = LocalDensity.current
                val maxW = with(density) { maxWidth.toPx() }
                val maxH = with(density) { maxHeight.toPx() }
                // --- Aspect-preserving square cell grid calculation ---
                // Compute square cell size so cols/rows preserved (no artificial padding)
                // Compute cellSize (square) and grid geometry
                val availableW = maxW.coerceAtLeast(0f)
                val availableH = maxH.coerceAtLeast(0f)
                // The tighter axis decides the cell size, so cells stay square. Example: 1000×1500
                // px available with 10 cols and 20 rows gives min(100, 75) = 75 px cells and a
                // 750×1500 px grid, leaving 250 px of width unused.
                val cellSizePx = minOf(availableW / kind.cols, availableH / kind.rows)
                    .coerceAtLeast(0f)
                // The grid's true pixel size. The out-of-bounds test compares glyph edges with
                // these values, not with the available space.
                val gridWidthPx = kind.cols * cellSizePx
                val gridHeightPx = kind.rows * cellSizePx
                val gridWidth = with(density) { gridWidthPx.toDp() }
                val gridHeight = with(density) { gridHeightPx.toDp() }

                // --- Grid and items layout ---
                Column(modifier = Modifier.fillMaxSize()) {
                    // Wrapping the grid in a Row inside a Column keeps it at its exact size in the
                    // top-left. The spacer below takes up the leftover height.
                    Row(
                        modifier = Modifier
                    ) {
                        // The box is sized exactly to the grid, so a tap offset divided by
                        // cellSizePx is the position in grid units.
                        Box(
                            modifier = Modifier
                                .width(gridWidth)
                                .height(gridHeight)
                                .pointerInput(kind, cellSizePx, autoCreateItemOnTap) {
                                    // The pointerInput keys restart this detector whenever the
                                    // grid kind, the cell size or the auto-create flag change, so
                                    // the tap handler never divides by an old cellSizePx.
                                    detectTapGestures { offset ->
                                        // a tap that began on an item belongs to that item
                                        if (gestureStartedOnItem.value) {
                                            gestureStartedOnItem.value = false
                                            return@detectTapGestures
                                        }
                                        // A zero cell size happens when the layout has no room;
                                        // returning here avoids dividing by zero.
                                        if (cellSizePx <= 0f) return@detectTapGestures
                                        // Fractions are kept, not snapped to cells. Example: with
                                        // 75 px cells, a tap at (150, 300) px gives grid (2.0,
                                        // 4.0).
                                        val gridX = offset.x / cellSizePx
                                        val gridY = offset.y / cellSizePx
                                        onGridTap(gridX, gridY)
                                        if (autoCreateItemOnTap) {
                                            // The tap point becomes the item's x and y. The
                                            // overlay treats y as the bottom edge of the text, so
                                            // the new text rises upward from the tap. Its defaults
                                            // are 5 cells high with a glyph pitch of 4 cells (0.8
                                            // × height).
                                            val newItem = TextItem(
                                                text = "TEXT", x = gridX, y = gridY, height = 5f, angle = 0f,
                                                spacing = 5f * 0.8f, widthPercentage = 0.6f, force = 50, quality = 50, font = "F1"
                                            )
                                            (itemsState ?: internalItems).add(newItem)
                                            // Called straight after the item is created, so the
                                            // caller can react to the new item just as it does to
                                            // a tap on an existing one.
                                            onItemTap(newItem)
                                        }
                                    }
                                }
                        ) {
                            // Filling the grid box makes the canvas cell width equal cellSizePx,
                            // so the lines match the item positions.
                            GridCanvas(
                                cols = kind.cols,
                                rows = kind.rows,
                                modifier = Modifier.fillMaxSize(),
                                gridLine = gridLine,
                                borderLine = borderLine
                            )
                            // Overlay each text item with a touch target and a bounds outline
                            val overlayDensity = LocalDensity.current
                            // Remembered so that the many measure calls per item during
                            // recomposition reuse one measurer.
                            val overlayTextMeasurer = rememberTextMeasurer()
                            // Each item gets a hit and outline overlay plus its glyphs from
                            // TextItemOnGrid. Both are siblings inside the grid box and share its
                            // top-left origin.
                            renderItems.forEach { item ->
                                val text by item.text.collectAsState()
                                // Each field is a flow read as state, so a drag shows on screen
                                // only after onItemMove's handler updates the item's flows.
                                val x by item.x.collectAsState()
                                val y by item.y.collectAsState()
                                val height by item.height.collectAsState()
                                val widthRatio by item.widthPercentage.collectAsState()
                                val spacing by item.spacing.collectAsState()

                                // compute pixel geometry
                                val px = (x * cellSizePx).coerceAtLeast(0f)
                                // Unlike px this value is not clamped. A small or negative y puts
                                // the top above the grid, and the bounds check below catches it.
                                val pyBottomLeft = (y * cellSizePx)
                                // The 1 px floor keeps the font-size division below positive when
                                // height is zero or the cells are tiny.
                                val heightPx = (height * cellSizePx).coerceAtLeast(1f)
                                val spacingPx = (spacing * cellSizePx).coerceAtLeast(0f)
                                // Pixels per sp: screen density times the user's font scale.
                                // Example: density 2.625 with font scale 1.0 gives 2.625 px per
                                // sp.
                                val pxPerSp = with(overlayDensity) { this.density * fontScale }

                                // initial font guess from requested height
                                var fontSizeSp = (heightPx / pxPerSp).coerceAtLeast(0.01f)
                                // First pass: take a font size equal to the wanted height, then
                                // measure a capital H to see how tall its ink really is. The ink
                                // is shorter than the font size.
                                var refLayout = overlayTextMeasurer.measure("H", styleFor(fontSizeSp), overflow = TextOverflow.Clip)
                                // Index 0 is the only character, so this box is the ink bounds of
                                // the H in layout pixels.
                                var refBox = refLayout.getBoundingBox(0)
                                // The small floor avoids dividing by zero if the measured box
                                // collapses.
                                var refH = (refBox.bottom - refBox.top).coerceAtLeast(0.001f)
                                // Scales the font by wanted over measured, so the H's height
                                // matches heightPx. This treats glyph height as linear in font
                                // size. Example: 375 px wanted at 2.625 px/sp is 142.9 sp; if the
                                // H measures 270 px, the new size is 142.9 × 375 / 270 ≈ 198.4 sp.
                                fontSizeSp = (fontSizeSp * (heightPx / refH)).coerceAtLeast(0.01f)
                                // Measures again at the corrected size to get the H's width and
                                // centre, which the horizontal placement uses.
                                refLayout = overlayTextMeasurer.measure("H", styleFor(fontSizeSp), overflow = TextOverflow.Clip)
                                refBox = refLayout.getBoundingBox(0)
                                // The unscaled ink width of one glyph. Dividing the wanted width
                                // by it gives the horizontal stretch factor.
                                val refW = (refBox.right - refBox.left).coerceAtLeast(0.001f)

                                // desired char width from widthRatio (keep glyph spacing predictable)
                                val widthRatioClamped = widthRatio.coerceAtLeast(0.05f)
                                // The character width comes from the height, not from the font.
                                // Example: 375 px high with ratio 0.6 gives 225 px wide glyphs.
                                val targetCharWidthPx = (heightPx * widthRatioClamped).coerceAtLeast(1f)
                                // The horizontal stretch applied to each glyph. Example: a 225 px
                                // target over a 250 px measured H gives sx = 0.9.
                                val sx = (targetCharWidthPx / refW).coerceAtLeast(0.01f)

                                // final rendered char width (after sx)
                                val actualCharWidthPx = targetCharWidthPx // equals refW * sx
                                // Reserve width for the entire sequence: (N-1)*spacingPx + actualCharWidthPx
                                val textWidthPx = if (text.length <= 1) {
                                    // A single character, or an empty text, reserves one glyph
                                    // width.
                                    actualCharWidthPx
                                } else {
                                    ((text.length - 1) * spacingPx + actualCharWidthPx)
                                }
                                // Vertical scale stays 1, so the box height is simply the target
                                // height.
                                val textHeightPx = heightPx // text visual height = heightPx

                                // top-left where we draw the scaled glyph box
                                val pyTop = pyBottomLeft - textHeightPx

                                // horizontal position: center the first glyph on its character slot
                                val firstCenterX = px + actualCharWidthPx / 2f
                                // Moves the layout origin so that the stretched H's ink centre
                                // lands on the first slot's centre. Example: px 150 with 225 px
                                // glyphs gives centre 262.5; a box centre of 130 × sx 0.9 is 117,
                                // so pxLeft is 145.5.
                                val pxLeft = firstCenterX - (refBox.center.x * sx)

                                // Render item: box and overlay
                                val padPx = with(overlayDensity) { 4.dp.toPx() }
                                // The touch target is the text box grown by a 4 dp pad on every
                                // side and shifted back by the same pad. zIndex 2 keeps it above
                                // the glyph Texts added by TextItemOnGrid.
                                Box(
                                    modifier = Modifier
                                        .offset { IntOffset((pxLeft - padPx).toInt(), (pyTop - padPx).toInt()) }
                                        .size(
                                            with(overlayDensity) { (textWidthPx + padPx * 2f).toDp() },
                                            with(overlayDensity) { (padPx * 2f + textHeightPx).toDp() }
                                        )
                                        .zIndex(2f)
                                        .pointerInput(item, cellSizePx, kind, isTextItemEditorOpen) {
                                            // Drag moves the item in grid units; a press without movement taps it
                                            awaitEachGesture {
                                                // Each gesture starts here. The loop below follows
                                                // only this pointer until it lifts.
                                                val down = awaitFirstDown()
                                                // Tells the grid tap detector that this gesture
                                                // belongs to an item.
                                                gestureStartedOnItem.value = true
                                                // Reads the item's current position at every new
                                                // press, so each drag continues from where the last
                                                // move left the item.
                                                val startX = x
                                                val startY = y
                                                // The total pixel movement since the press. It is
                                                // divided by the cell size only when a position is
                                                // reported.
                                                var dragX = 0f
                                                var dragY = 0f
                                                var moved = false
                                                // Runs until the tracked pointer lifts or is no
                                                // longer in the event.
                                                while (true) {
                                                    // Other fingers are ignored, so a second touch
                                                    // cannot change the drag.
                                                    val change = awaitPointerEvent().changes.firstOrNull { it.id == down.id } ?: break
                                                    if (!change.pressed) break
                                                    val delta = change.positionChange()
                                                    // Events with no movement do not count as a drag.
                                                    // While the editor is open, dragging is blocked
                                                    // entirely, so a press that moves ends as a tap on
                                                    // release.
                                                    if (delta != Offset.Zero && !isTextItemEditorOpen && cellSizePx > 0f) {
                                                        moved = true
                                                        // Set on every move and cleared on release; nothing
                                                        // in this composable reads it.
                                                        draggingItem = item
                                                        dragX += delta.x
                                                        dragY += delta.y
                                                        // Consuming the moves keeps the parent tap detector
                                                        // from treating a drag as a grid tap.
                                                        change.consume()
                                                        // Reports an absolute, unsnapped position: the start
                                                        // plus the total drag. Example: a 150 px drag right
                                                        // with 75 px cells moves x from 2.0 to 4.0.
                                                        onItemMove(item, startX + dragX / cellSizePx, startY + dragY / cellSizePx)
                                                    }
                                                }
                                                // A consumed drag never reaches the grid's tap
                                                // callback, so the flag has to be cleared here.
                                                if (moved) {
                                                    draggingItem = null
                                                    gestureStartedOnItem.value = false
                                                } else {
                                                    // The flag stays true here, and the grid tap
                                                    // detector clears it when the same tap reaches it.
                                                    onItemTap(item)
                                                }
                                            }
                                        }
                                ) {
                                    // Flag items whose glyphs reach past the grid; sending is blocked while any item is flagged
                                    val epsPx = 0.5f
                                    // The ink's left edge: the layout origin plus the stretched
                                    // left side of the H box.
                                    val glyphLeftPx = pxLeft + refBox.left * sx
                                    // The right ink edge of the last glyph: its origin offset by
                                    // (N−1) pitches, plus the stretched right side of the H box.
                                    val glyphRightPx = pxLeft + (text.length - 1).coerceAtLeast(0) * spacingPx + refBox.right * sx
                                    val bottom = pyTop + textHeightPx
                                    // A half-pixel tolerance keeps an item sitting exactly on the
                                    // border from being flagged after float rounding. The vertical
                                    // test uses the text box, not the ink box.
                                    val isOutOfBounds = glyphLeftPx < -epsPx ||
                                        pyTop < -epsPx ||
                                        glyphRightPx > gridWidthPx + epsPx ||
                                        bottom > gridHeightPx + epsPx
                                    // Written during composition, keyed by item. Send checks only
                                    // the items in renderItems, so entries left behind for removed
                                    // items have no effect.
                                    itemOutOfBoundsMap[item] = isOutOfBounds
                                    // Red for an item outside the grid, blue for one inside.
                                    val debugBorder = if (isOutOfBounds) Color.Red.copy(alpha = 0.85f) else Color.Blue.copy(alpha = 0.8f)
                                    // Inset by the pad, so this outline traces exactly the
                                    // reserved text box inside the larger touch target.
                                    Box(
                                        modifier = Modifier
                                            .offset { IntOffset(padPx.toInt(), padPx.toInt()) }
                                            .size(
                                                width = with(overlayDensity) { textWidthPx.toDp() },
                                                height = with(overlayDensity) { textHeightPx.toDp() }
                                            )
                                            .border(1.dp, debugBorder)
                                    )
                                }
                                // Draws the glyphs with the same geometry steps as above, so what
                                // is drawn matches the outline and the bounds test.
                                TextItemOnGrid(item, cellSizePx, kind.rows)
                            }
                        }
                    }
                    // Takes the height left under the grid, keeping the grid at the top of its
                    // area.
                    Spacer(modifier = Modifier.weight(1f)) // vertical spacer
                }
            } // BoxWithConstraints

            // Bottom toolbar with three popup groups: File / Edit / Marking
            val bottomToolbarHeight = 56.dp
            // Each group button toggles its popup: pressing the open group closes it, and pressing
            // another group switches to that one.
            BottomToolbar(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(bottomToolbarHeight),
                isWifiConnected = isDeviceConnected,
                onFileClick = {
                    activePopup = if (activePopup == BottomPopupType.File) null else BottomPopupType.File
                },
                onEditClick = {
                    activePopup = if (activePopup == BottomPopupType.Edit) null else BottomPopupType.Edit
                },
                onMarkingClick = {
                    activePopup = if (activePopup == BottomPopupType.Marking) null else BottomPopupType.Marking
                },
                onSettingsClick = { showSettings = true },
                onWifiClick = {
                    onWifiClick()
                    // Show banner if not already shown this session and device is connected
                    scope.launch {
                        // Same condition and steps as the connection effect above. Whichever runs
                        // first sets the flag, which stops the other from posting a second banner.
                        if (isDeviceConnected && !wifiBannerShownThisSession.value) {
                            wifiBannerShownThisSession.value = true
                            wifiBannerMessage.value = wifiBannerText
                            wifiBannerNonce.intValue++
                        }
                    }
                },
                onWifiLongPress = onWifiLongPress
            )
        }

        // Draw popup overlays on top of the main content when active
        if (activePopup != null) {
            // The popup covers the whole area so that a tap outside its button row can dismiss it.
            val popupModifier = Modifier.fillMaxSize()
            // Drawn after the main Column in the same Box, so it sits above the grid and the
            // toolbar.
            BottomPopup(
                type = activePopup!!,
                modifier = popupModifier,
                onDismiss = { activePopup = null },
                onOpenFileManager = onOpenFileManager,
                onDeleteAll = {
                    if (itemsState != null) itemsState.clear()
                    else if (items.isNotEmpty()) (items as? MutableList<TextItem>)?.clear()
                    else internalItems.clear()
                },
                isDeviceConnected = isDeviceConnected,
                onOriginClick = {
                    Log.d(TAG_SEND, "Origin pressed: isDeviceConnected=$isDeviceConnected")
                    onOrigin()
                },
                onSendClick = {
                    Log.d(TAG_SEND, "Send pressed: kind=$kind items=${renderItems.size} pauseEnabled=$pauseEnabled isDeviceConnected=$isDeviceConnected")
                    // Check if any items are out of bounds
                    val hasOutOfBounds = renderItems.any { itemOutOfBoundsMap[it] == true }
                    if (hasOutOfBounds) {
                        // No STM is generated while any shown item is flagged as outside the grid.
                        Log.w(TAG_SEND, "Send blocked: one or more items are out of bounds")
                        // Shows the out-of-bounds message in the failure style; bumping the nonce
                        // starts its hide timer.
                        sendBannerIsAck.value = false
                        sendBannerText.value = oobBannerText
                        sendBannerNonce.intValue++
                    } else {
                        // Built from the items as shown right now, together with the pause setting
                        // chosen in settings.
                        val stm = StmGenerator.generate(renderItems, pauseEnabled)
                        // Logs at most the first 400 characters, with CR and LF written out as \r
                        // and \n so the preview stays on one log line.
                        val preview = stm.take(400).replace("\r", "\\r").replace("\n", "\\n")
                        Log.d(TAG_SEND, "STM generated: chars=${stm.length} preview=\"$preview\"")
                        // onSendStm suspends, so it runs in the composition scope. The popup is
                        // already dismissed by the time the result arrives.
                        scope.launch {
                            val result = onSendStm(stm)
                            // Any success counts as an ACK and any failure shows the NAK text; the
                            // result's value and error are not read.
                            sendBannerIsAck.value = result.isSuccess
                            sendBannerText.value = if (result.isSuccess) ackBannerText else nakBannerText
                            sendBannerNonce.intValue++
                        }
                    }
                }
            )
        }

        // Settings panel overlay
        if (showSettings) {
            // Composed after the popup, so when both are present the settings panel draws above
            // it.
            SettingsScreen(
                kind = kind,
                pauseEnabled = pauseEnabled,
                onGridChanged = onGridChanged,
                onPauseChanged = { pauseEnabled = it },
                onClose = { showSettings = false }
            )
        }

        // Banner UI
        val wifiVisible: Boolean = wifiBannerMessage.value != null
        // Slides up into place from one banner height below its top-aligned slot as it fades in,
        // and leaves the same way.
        AnimatedVisibility(
            visible = wifiVisible,
            modifier = Modifier
                .align(Alignment.TopCenter)
                .fillMaxWidth(),
            enter = slideInVertically(initialOffsetY = { fullHeight -> fullHeight }) + fadeIn(),
            exit = slideOutVertically(targetOffsetY = { fullHeight -> fullHeight }) + fadeOut()
        ) {
            // The elevation lifts the banner above the grid and the overlays drawn beneath it.
            Surface(
                color = Color(0xFF1565C0),
                shadowElevation = 6.dp
            ) {
                // The empty fallback keeps this Text valid while the exit animation runs after the
                // message has become null.
                Text(wifiBannerMessage.value ?: "")
            }
        }

        // Banner UI for Send ACK/NAK
        val sendVisible: Boolean = sendBannerText.value != null
        // Composed after the Wi-Fi banner in the same top slot, so if both are visible this one
        // covers it.
        AnimatedVisibility(
            visible = sendVisible,
            modifier = Modifier
                .align(Alignment.TopCenter)
                .fillMaxWidth(),
            enter = slideInVertically(initialOffsetY = { fullHeight -> fullHeight }) + fadeIn(),
            exit = slideOutVertically(targetOffsetY = { fullHeight -> fullHeight }) + fadeOut()
        ) {
            // Chooses the success or failure background from sendBannerIsAck.
            val bg = if (sendBannerIsAck.value) Color(0xFF2E7D32) else Color(0xFFC62828)
            Surface(
                color = bg,
                shadowElevation = 6.dp
            ) {
                // The empty fallback covers the exit animation after the text is cleared.
                Text(sendBannerText.value ?: "")
            }
        }
    }
}

/**
 * Turning off includeFontPadding keeps Android's extra font padding out of the measured layout.
 * The overlay and TextItemOnGrid both call this, so their H measurements and drawn glyphs agree.
 */
private fun styleFor(spVal: Float): TextStyle =
    TextStyle(
        fontSize = spVal.sp,
        platformStyle = PlatformTextStyle(includeFontPadding = false),
        lineHeightStyle = LineHeightStyle(
            alignment = LineHeightStyle.Alignment.Proportional,
            trim = LineHeightStyle.Trim.None
        )
    )

/**
 * The log tag for Origin, Send, block and STM preview messages.
 */
private const val TAG_SEND = "GridSend"

/**
 * Fits one line of text to the available width by searching font sizes between the minimum and
 * maximum sp.
 */
@Composable
private fun AutoSizeSingleLineText(
    text: String,
    color: Color,
    modifier: Modifier = Modifier,
    maxFontSizeSp: Float = 14f,
    minFontSizeSp: Float = 10f,
) {
    // Measures at trial sizes without drawing them.
    val measurer = rememberTextMeasurer()
    val density = LocalDensity.current
    BoxWithConstraints(modifier = modifier) {
        // maxWidth comes from the incoming constraints, so the search fits the width the parent
        // gives.
        val maxWidthPx = with(density) { maxWidth.toPx() }
        // With no width, nothing is drawn at all.
        if (maxWidthPx <= 0f) return@BoxWithConstraints

        // Binary search for the largest font size that still fits on one line.
        var low = minFontSizeSp
        var high = maxFontSizeSp
        var best = minFontSizeSp
        // Each pass halves the interval. Ten passes over the default 10 to 14 sp leave a gap of
        // 4/1024 ≈ 0.004 sp.
        repeat(10) {
            val mid = (low + high) / 2f
            val result = measurer.measure(
                text = AnnotatedString(text),
                style = TextStyle(fontSize = mid.sp),
                overflow = TextOverflow.Clip,
                softWrap = false,
                maxLines = 1,
            )
            // A fitting size becomes the new lower bound; one that overflows becomes the upper
            // bound. When nothing fits, best stays at the minimum and the text is clipped.
            if (result.size.width <= maxWidthPx) {
                best = mid
                low = mid
            } else {
                high = mid
            }
        }

        // Drawn with the same single-line, no-wrap settings used in the search, so the measured
        // width holds.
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

// Draws a cols x rows grid of thin lines with a slightly thicker border around it.
@Composable
private fun GridCanvas(
    cols: Int,
    rows: Int,
    modifier: Modifier = Modifier,
    gridLine: Color,
    borderLine: Color,
) {
    // The canvas size sets the cell size, so it matches cellSizePx when the canvas fills a box
    // sized to the grid.
    Canvas(modifier = modifier) {
        // A zero or negative count would divide by zero below, so nothing is drawn.
        if (cols <= 0 || rows <= 0) return@Canvas
        // Cells here follow the canvas size; they are square only when the canvas keeps the grid's
        // aspect ratio.
        val cw = size.width / cols
        val rh = size.height / rows

        // Vertical lines
        for (c in 0..cols) {
            // 0..cols is inclusive, so cols + 1 lines are drawn, including both outer edges.
            val x = (c * cw)
            drawLine(color = gridLine, start = Offset(x, 0f), end = Offset(x, size.height), strokeWidth = 1f)
        }
        // Horizontal lines
        for (r in 0..rows) {
            // As with columns, rows + 1 lines run from the top edge to the bottom edge.
            val y = (r * rh)
            drawLine(color = gridLine, start = Offset(0f, y), end = Offset(size.width, y), strokeWidth = 1f)
        }

        // Border
        drawLine(borderLine, Offset(0f, 0f), Offset(size.width, 0f), strokeWidth = 1.5f)
        // With the top edge above, these lines close the border. They come after the grid lines,
        // so the thicker stroke covers the edge lines.
        drawLine(borderLine, Offset(size.width, 0f), Offset(size.width, size.height), strokeWidth = 1.5f)
        drawLine(borderLine, Offset(size.width, size.height), Offset(0f, size.height), strokeWidth = 1.5f)
        drawLine(borderLine, Offset(0f, size.height), Offset(0f, 0f), strokeWidth = 1.5f)
    }
}

// Full-area overlay that dismisses on tap and shows a row of circle buttons
// at the bottom, chosen by the popup type.
@Composable
private fun BottomPopup(
    type: BottomPopupType,
    modifier: Modifier = Modifier,
    onDismiss: () -> Unit,
    onOpenFileManager: () -> Unit,
    onDeleteAll: () -> Unit,
    isDeviceConnected: Boolean = false,
    onOriginClick: () -> Unit = {},
    onSendClick: () -> Unit = {},
) {
    // A click anywhere in the overlay dismisses the popup, without a ripple.
    Box(
        modifier = modifier.clickable(
            interactionSource = remember { MutableInteractionSource() },
            indication = null,
            onClick = onDismiss,
        ),
    ) {
        // Holds the button row 72 dp above the bottom, which clears the 56 dp toolbar.
        Surface(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .padding(bottom = 72.dp)
                .widthIn(min = 220.dp),
            shape = RoundedCornerShape(32.dp),
            color = Color(0xFFF7F7F7),
            tonalElevation = 6.dp,
            shadowElevation = 6.dp,
        ) {
            // Each popup type chooses its own row of buttons.
            when (type) {
                BottomPopupType.File -> {
                    Row(
                        modifier = Modifier.padding(horizontal = 32.dp, vertical = 16.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.Center,
                    ) {
                        // The lambda is remembered and keyed on both callbacks, so it is rebuilt
                        // only when one of them changes.
                        PopupCircleButton(
                            label = stringResource(R.string.grid_popup_local),
                            icon = Icons.Filled.Smartphone,
                            enabled = true,
                            onClick = remember(onDismiss, onOpenFileManager) {
                                {
                                    // Closes the popup first, then opens the file manager.
                                    onDismiss()
                                    onOpenFileManager()
                                }
                            },
                        )
                    }
                }
                BottomPopupType.Edit -> {
                    Row(
                        modifier = Modifier.padding(horizontal = 24.dp, vertical = 16.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(32.dp),
                    ) {
                        // Always shown disabled, with an empty handler.
                        PopupCircleButton(
                            label = stringResource(R.string.grid_popup_dash),
                            icon = Icons.Filled.Description,
                            enabled = false,
                            onClick = {},
                        )
                        // Deletes every item with no confirmation step.
                        PopupCircleButton(
                            label = stringResource(R.string.grid_popup_delete),
                            icon = Icons.Filled.Delete,
                            enabled = true,
                            onClick = remember(onDeleteAll, onDismiss) {
                                {
                                    // Clears the items first, then closes the popup.
                                    onDeleteAll()
                                    onDismiss()
                                }
                            },
                        )
                    }
                }
                BottomPopupType.Marking -> {
                    Row(
                        modifier = Modifier.padding(horizontal = 24.dp, vertical = 16.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(24.dp),
                    ) {
                        // Only enabled while a device is connected. The 45° turn points the back
                        // arrow diagonally.
                        PopupCircleButton(
                            label = stringResource(R.string.grid_popup_origin),
                            icon = Icons.Filled.ArrowBack,
                            enabled = isDeviceConnected,
                            onClick = remember(onOriginClick, onDismiss) {
                                {
                                    onOriginClick()
                                    onDismiss()
                                }
                            },
                            iconRotation = 45f,
                        )
                        // Always shown disabled.
                        PopupCircleButton(
                            label = stringResource(R.string.grid_popup_start),
                            icon = Icons.Filled.PlayArrow,
                            enabled = false,
                            onClick = {},
                        )
                        // Only enabled while a device is connected, so Send can run only then.
                        PopupCircleButton(
                            label = stringResource(R.string.grid_popup_send),
                            icon = Icons.Filled.Send,
                            enabled = isDeviceConnected,
                            onClick = remember(onSendClick, onDismiss) {
                                {
                                    // onSendClick does its bounds check and starts its coroutine
                                    // synchronously, then the popup closes.
                                    onSendClick()
                                    onDismiss()
                                }
                            },
                        )
                    }
                }
                else -> Unit
            }
        }
    }
}

// The PopupCircleButton composable draws a round tappable icon with a label beneath it.

@Composable
private fun PopupCircleButton(
    label: String,
    icon: ImageVector,
    enabled: Boolean,
    onClick: () -> Unit,
    iconRotation: Float = 0f
) {
    // Disabled buttons get a grey tint and a lighter background.
    val tint = if (enabled) Color(0xFF007AFF) else Color(0xFFB0B0B0)
    val bg   = if (enabled) Color.White else Color(0xFFF0F0F0)

    // Fades disabled buttons on top of their grey colours.
    Column(
        modifier = Modifier
            .padding(horizontal = 4.dp)
            .alpha(if (enabled) 1f else 0.6f),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // A corner radius of half the 72 dp size makes the box a circle. The clickable is disabled
        // along with the button.
        Box(
            modifier = Modifier
                .size(72.dp)
                .background(bg, RoundedCornerShape(36.dp)) // círculo
                .clickable(enabled = enabled, onClick = onClick),
            contentAlignment = Alignment.Center
        ) {
            // The label doubles as the icon's accessibility description. The rotation turns only
            // the drawing, not the layout.
            Icon(
                imageVector = icon,
                contentDescription = label,
                modifier = Modifier
                    .size(36.dp)
                    .graphicsLayer(rotationZ = iconRotation),
                tint = tint
            )
        }
        Spacer(Modifier.height(4.dp))
        // The label uses the same tint as the icon, so it greys out too when disabled.
        Text(text = label, color = tint, fontSize = 14.sp)
    }
}

/**
 * A fixed row of five equally wide tabs. Only the Wi-Fi tab supports a long press.
 */
@Composable
private fun BottomToolbar(
    modifier: Modifier = Modifier,
    isWifiConnected: Boolean = false,
    onFileClick: () -> Unit = {},
    onEditClick: () -> Unit = {},
    onMarkingClick: () -> Unit = {},
    onSettingsClick: () -> Unit = {},
    onWifiClick: () -> Unit = {},
    onWifiLongPress: () -> Unit = {}
) {
    // The background behind the whole toolbar.
    val barBg = Color(0xFFF5F5F5)

    Box(
        modifier = modifier
            .background(barBg)
            .padding(horizontal = 12.dp, vertical = 8.dp)
    ) {
        // The weight of 1 on every tab gives each one a fifth of the width.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // FILE
            BottomToolbarItem(stringResource(R.string.grid_tab_file), onFileClick, Modifier.weight(1f))
            
            // EDIT
            BottomToolbarItem(stringResource(R.string.grid_tab_edit), onEditClick, Modifier.weight(1f))
            
            // MARKING
            BottomToolbarItem(stringResource(R.string.grid_tab_marking), onMarkingClick, Modifier.weight(1f))
            
            // SETTINGS
            BottomToolbarItem(stringResource(R.string.grid_tab_settings), onSettingsClick, Modifier.weight(1f))
            
            // Wi-Fi - green when connected, grey otherwise
            BottomToolbarItem(
                "Wi-Fi",
                onWifiClick,
                Modifier.weight(1f),
                baseColor = Color(if (isWifiConnected) 0xFF00E676 else 0xFFB0B0B0),
                onLongClick = onWifiLongPress
            )
        }
    }
}

@Composable
private fun BottomToolbarItem(
    label: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    baseColor: Color = Color(0xFF33332C),
    onLongClick: (() -> Unit)? = null
) {
    // The Card's onClick handles taps for tabs without a long-press handler.
    Card(
        modifier = modifier
            .height(48.dp)
            .padding(horizontal = 4.dp),
        colors = CardDefaults.cardColors(
            containerColor = if (enabled) baseColor.copy(alpha = 0.1f) else Color(0xFF121210).copy(alpha = 0.03f)
        ),
        border = BorderStroke(
            width = 1.dp,
            color = if (enabled) baseColor.copy(alpha = 0.25f) else Color(0xFF121210).copy(alpha = 0.05f)
        ),
        shape = RoundedCornerShape(8.dp),
        onClick = onClick
    ) {
        // When a long-press handler is given, this inner detector takes taps and long presses over
        // the card's area; a tap calls the same onClick.
        Box(
            modifier = Modifier.fillMaxSize()
                .then(
                    if (onLongClick != null) {
                        // Keyed on Unit, so the detector starts once and is not restarted when the
                        // item recomposes.
                        Modifier.pointerInput(Unit) {
                            detectTapGestures(
                                onTap = { onClick() },
                                onLongPress = { onLongClick() }
                            )
                        }
                    } else Modifier
                ),
            contentAlignment = Alignment.Center
        ) {
            // Tabs that are not enabled use a faded dark colour instead of baseColor.
            Text(
                text = label,
                style = MaterialTheme.typography.labelSmall,
                color = if (enabled) baseColor else Color(0xFF121210).copy(alpha = 0.1f),
                fontWeight = FontWeight.Bold,
                letterSpacing = 1.sp,
                fontSize = 10.sp
            )
        }
    }
}

// Draws the characters of one text item on the grid, scaled and positioned from
// the item's own values and the cell size.
@Composable
private fun TextItemOnGrid(item: TextItem, cellSizePx: Float, rows: Int) {
    // Reads the same item flows as the overlay in GridView, so the glyphs and the outline
    // recompose together.
    val text by item.text.collectAsState()
    val x by item.x.collectAsState()
    val y by item.y.collectAsState()
    val height by item.height.collectAsState()
    val widthRatio by item.widthPercentage.collectAsState()
    val spacing by item.spacing.collectAsState()

    // Used here only to convert sp to pixels.
    val density = LocalDensity.current

    // Convert perámetros a píxeles
    val px = (x * cellSizePx).coerceAtLeast(0f)
    // The bottom edge of the text in pixels; it is not clamped, the same as in the overlay.
    val pyBottomLeft = (y * cellSizePx)
    val heightPx = (height * cellSizePx).coerceAtLeast(1f)
    val spacingPx = (spacing * cellSizePx).coerceAtLeast(0f)

    val textMeasurer = rememberTextMeasurer()
    // Pixels per sp; the value matches the overlay's.
    val pxPerSp = with(density) { density.density * density.fontScale }
    // Initial guess, but corrected below
    val fontSizeSpGuess = (heightPx / pxPerSp).coerceAtLeast(0.01f)
    // Measures a capital H at the guessed size to find its real ink height.
    val refLayoutGuess = textMeasurer.measure(text = "H", style = styleFor(fontSizeSpGuess), overflow = TextOverflow.Clip)
    val refBoxGuess = refLayoutGuess.getBoundingBox(0)
    val refHGuess = (refBoxGuess.bottom - refBoxGuess.top).coerceAtLeast(0.001f)
    // Rescales so the H's ink height equals heightPx, the same correction as the overlay. Example:
    // a 142.9 sp guess whose H measures 270 px against 375 px wanted becomes about 198.4 sp.
    val fontSizeSp = (heightPx / refHGuess * fontSizeSpGuess).coerceAtLeast(0.01f)

    // Every character is drawn with this one corrected style.
    val style = styleFor(fontSizeSp)
    val refLayout = textMeasurer.measure(text = "H", style = style, overflow = TextOverflow.Clip)
    // The H box at the final size gives the width and centre used to stretch and place the glyphs.
    val refBox = refLayout.getBoundingBox(0)
    val refW = (refBox.right - refBox.left).coerceAtLeast(0.001f)
    val refH = (refBox.bottom - refBox.top).coerceAtLeast(0.001f)

    val widthRatioClamped = widthRatio.coerceAtLeast(0.05f)
    val targetCharWidthPx = (heightPx * widthRatioClamped).coerceAtLeast(1f)
    // The horizontal stretch that turns the H's ink width into heightPx × the width ratio.
    val sx = (targetCharWidthPx / refW).coerceAtLeast(0.01f)
    // Height is already matched by the font size, so there is no vertical stretch.
    val sy = 1f // mantener consistencia en altura

    val charWidthPx = targetCharWidthPx
    // Same width rule as the overlay: one glyph plus (N−1) pitches.
    val textWidthPx = if (text.length > 1) charWidthPx + (text.length - 1) * spacingPx else charWidthPx
    val textHeightPx = heightPx

    // En top-left coordinates de Box:
    val pyTop = pyBottomLeft - textHeightPx

    // position x: center of first char = px + charWidth/2.
    // The glyph's bounding box is offset from the layout origin, so shift left by its scaled center.
    val pxLeft = px + (charWidthPx / 2f) - (refBox.center.x * sx)

    // Each character is its own Text, placed at a fixed pitch from the first. Example: pxLeft
    // 145.5 with a 300 px pitch puts the third character at 745.5 px.
    text.forEachIndexed { idx, ch ->
        val charLeftPx = pxLeft + (idx.toFloat() * spacingPx)
        // Scaling from the top-left corner keeps each glyph's origin at its offset and stretches
        // it to the right. The graphics layer does not change the layout size.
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
