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
    // Selects the green or red background of the send banner.
    val sendBannerIsAck = remember { mutableStateOf(true) }
    val sendBannerNonce = remember { mutableIntStateOf(0) }
    val scope = rememberCoroutineScope()
    // Track out-of-bounds state for each item to block sending while items are outside the grid
    val itemOutOfBoundsMap = remember { mutableStateMapOf<TextItem, Boolean>() }

    // Localized banner strings
    val ackBannerText = stringResource(R.string.banner_marking_ack)
    val nakBannerText = stringResource(R.string.banner_marking_nak)
    val oobBannerText = stringResource(R.string.banner_marking_out_of_bounds)

    // Auto-hide Send banner after a delay
    LaunchedEffect(sendBannerNonce.intValue) {
        // Keyed on the nonce, so every new banner restarts the 3s timer, even when the text is the
        // same as before.
        if (sendBannerText.value != null) {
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
    val wifiBannerText = stringResource(R.string.banner_wifi_connected)
    val wifiBannerMessage = remember { mutableStateOf<String?>(null) }
    val wifiBannerNonce = remember { mutableIntStateOf(0) }
    // Track if this is the first fully-connected event for this session
    val wifiBannerShownThisSession = remember { mutableStateOf(false) }
    // Allow the Wi-Fi banner again once the app leaves the foreground
    DisposableEffect(lifecycleOwner) {
        // Clearing the flag on ON_STOP lets the Wi-Fi banner show again when the app comes back
        // while still connected.
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_STOP) {
                wifiBannerShownThisSession.value = false
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }
    // Show Wi-Fi banner on first connection per session
    LaunchedEffect(isDeviceConnected, wifiBannerShownThisSession.value) {
        // The flag is also a key. When ON_STOP clears it while still connected, this effect runs
        // again and shows the banner.
        if (isDeviceConnected && !wifiBannerShownThisSession.value) {
            wifiBannerShownThisSession.value = true
            wifiBannerMessage.value = wifiBannerText
            wifiBannerNonce.intValue++
        }
    }
    // Auto-hide banner after a delay
    LaunchedEffect(wifiBannerNonce.intValue) {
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
        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {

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
                val density = LocalDensity.current
                val maxW = with(density) { maxWidth.toPx() }
                val maxH = with(density) { maxHeight.toPx() }
                // --- Aspect-preserving square cell grid calculation ---
                // Compute square cell size so cols/rows preserved (no artificial padding)
                // Compute cellSize (square) and grid geometry
                val availableW = maxW.coerceAtLeast(0f)
                val availableH = maxH.coerceAtLeast(0f)
                // The smaller of the two per-cell sizes keeps cells square and the whole grid
                // inside the space. For example, 1000×600px with 20 cols × 10 rows gives min(50,
                // 60) = 50. The grid is then 1000×500.
                val cellSizePx = minOf(availableW / kind.cols, availableH / kind.rows)
                    .coerceAtLeast(0f)
                val gridWidthPx = kind.cols * cellSizePx
                val gridHeightPx = kind.rows * cellSizePx
                val gridWidth = with(density) { gridWidthPx.toDp() }
                val gridHeight = with(density) { gridHeightPx.toDp() }

                // --- Grid and items layout ---
                Column(modifier = Modifier.fillMaxSize()) {
                    Row(
                        modifier = Modifier
                    ) {
                        Box(
                            modifier = Modifier
                                .width(gridWidth)
                                .height(gridHeight)
                                .pointerInput(kind, cellSizePx, autoCreateItemOnTap) {
                                    // Item boxes are children of this box, and they do not consume
                                    // the down event. A tap on an item therefore also reaches this
                                    // detector. The flag set by the item marks such taps so they
                                    // are skipped here.
                                    detectTapGestures { offset ->
                                        // a tap that began on an item belongs to that item
                                        if (gestureStartedOnItem.value) {
                                            // Resetting here is what clears the flag after a plain
                                            // tap on an item. The item handler only clears it
                                            // after a drag.
                                            gestureStartedOnItem.value = false
                                            return@detectTapGestures
                                        }
                                        // A zero cell size happens when there is no room to lay
                                        // out. Dividing by it would give infinite or NaN grid
                                        // coordinates.
                                        if (cellSizePx <= 0f) return@detectTapGestures
                                        val gridX = offset.x / cellSizePx
                                        val gridY = offset.y / cellSizePx
                                        onGridTap(gridX, gridY)
                                        if (autoCreateItemOnTap) {
                                            // New items go to itemsState or the internal list. The
                                            // plain `items` list is never added to.
                                            val newItem = TextItem(x = gridX, y = gridY)
                                            (itemsState ?: internalItems).add(newItem)
                                            onItemTap(newItem)
                                        }
                                    }
                                }
                        ) {
                            GridCanvas(
                                cols = kind.cols,
                                rows = kind.rows,
                                modifier = Modifier.fillMaxSize(),
                                gridLine = gridLine,
                                borderLine = borderLine
                            )
                            // Overlay each text item with a touch target and a bounds outline
                            val overlayDensity = LocalDensity.current
                            val overlayTextMeasurer = rememberTextMeasurer()
                            renderItems.forEach { item ->
                                val text by item.text.collectAsState()
                                val x by item.x.collectAsState()
                                val y by item.y.collectAsState()
                                val height by item.height.collectAsState()
                                val widthRatio by item.widthPercentage.collectAsState()
                                val spacing by item.spacing.collectAsState()

                                // compute pixel geometry
                                val px = (x * cellSizePx).coerceAtLeast(0f)
                                // y is the bottom edge of the text, and it is not clamped. An item
                                // dragged above the grid keeps a negative top, so the bounds check
                                // below can still flag it.
                                val pyBottomLeft = (y * cellSizePx)
                                val heightPx = (height * cellSizePx).coerceAtLeast(1f)
                                val spacingPx = (spacing * cellSizePx).coerceAtLeast(0f)
                                // Pixels per sp. For example, density 2.75 and fontScale 1.0 give
                                // 2.75.
                                val pxPerSp = with(overlayDensity) { density * fontScale }

                                // initial font guess from requested height
                                var fontSizeSp = (heightPx / pxPerSp).coerceAtLeast(0.01f)
                                // Two-pass calibration so the cap height of "H" matches heightPx
                                // exactly. The first guess treats heightPx as the font size, but a
                                // glyph is shorter than its font size. So the measured "H" box
                                // height rescales the size. For example, heightPx 100 and pxPerSp
                                // 2.75 give about 36.4sp. If that "H" measures 70px tall, the size
                                // becomes 36.4 × 100/70 ≈ 52sp.
                                var refLayout = overlayTextMeasurer.measure("H", styleFor(fontSizeSp), overflow = TextOverflow.Clip)
                                var refBox = refLayout.getBoundingBox(0)
                                var refH = (refBox.bottom - refBox.top).coerceAtLeast(0.001f)
                                fontSizeSp = (fontSizeSp * (heightPx / refH)).coerceAtLeast(0.01f)
                                refLayout = overlayTextMeasurer.measure("H", styleFor(fontSizeSp), overflow = TextOverflow.Clip)
                                refBox = refLayout.getBoundingBox(0)
                                // The "H" is measured again at the corrected size, so refW and
                                // refBox describe the glyph as it is actually drawn. sx and the
                                // offsets below depend on that.
                                val refW = (refBox.right - refBox.left).coerceAtLeast(0.001f)

                                // desired char width from widthRatio (keep glyph spacing predictable)
                                val widthRatioClamped = widthRatio.coerceAtLeast(0.05f)
                                val targetCharWidthPx = (heightPx * widthRatioClamped).coerceAtLeast(1f)
                                // Horizontal stretch that turns the natural "H" width into the
                                // target width. For example, heightPx 100 and widthRatio 0.6 give
                                // a target of 60px. With refW 40, sx is 1.5.
                                val sx = (targetCharWidthPx / refW).coerceAtLeast(0.01f)

                                // final rendered char width (after sx)
                                val actualCharWidthPx = targetCharWidthPx // equals refW * sx
                                // Reserve width for the entire sequence: (N-1)*spacingPx + actualCharWidthPx
                                val textWidthPx = if (text.length <= 1) {
                                    actualCharWidthPx
                                } else {
                                    ((text.length - 1) * spacingPx + actualCharWidthPx)
                                }
                                val textHeightPx = heightPx // text visual height = heightPx

                                // top-left where we draw the scaled glyph box
                                val pyTop = pyBottomLeft - textHeightPx

                                // horizontal position: center the first glyph on its character slot
                                val firstCenterX = px + actualCharWidthPx / 2f
                                // Shifts left so the scaled centre of the measured glyph box sits
                                // at the centre of the first character slot. The glyph's own side
                                // bearing is cancelled out this way.
                                val pxLeft = firstCenterX - (refBox.center.x * sx)

                                // Render item: box and overlay
                                val padPx = with(overlayDensity) { 4.dp.toPx() }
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
                                                val down = awaitFirstDown()
                                                // This is set before the grid's tap detector can
                                                // finish the same tap, so the grid ignores it.
                                                gestureStartedOnItem.value = true
                                                // The position is read from the item's current state
                                                // at the start of each gesture. The drag is then
                                                // applied as start plus total movement, so small
                                                // per-event deltas do not drift.
                                                val startX = x
                                                val startY = y
                                                var dragX = 0f
                                                var dragY = 0f
                                                var moved = false
                                                while (true) {
                                                    // The pointer is no longer reported, or it was
                                                    // lifted, so the gesture ends.
                                                    val change = awaitPointerEvent().changes.firstOrNull { it.id == down.id } ?: break
                                                    if (!change.pressed) break
                                                    val delta = change.positionChange()
                                                    // While the editor is open, movement is ignored. The
                                                    // gesture still ends as a tap because `moved` stays
                                                    // false.
                                                    if (delta != Offset.Zero && !isTextItemEditorOpen && cellSizePx > 0f) {
                                                        moved = true
                                                        draggingItem = item
                                                        dragX += delta.x
                                                        dragY += delta.y
                                                        // Consuming the moves cancels the grid's tap
                                                        // detection, so a drag never creates a grid tap.
                                                        change.consume()
                                                        // The coordinates are in grid units. For example,
                                                        // with cellSizePx 50, a 125px drag to the right
                                                        // moves x by 2.5.
                                                        onItemMove(item, startX + dragX / cellSizePx, startY + dragY / cellSizePx)
                                                    }
                                                }
                                                if (moved) {
                                                    // After a drag the grid never sees a tap, so the
                                                    // flag has to be cleared here.
                                                    draggingItem = null
                                                    gestureStartedOnItem.value = false
                                                } else {
                                                    // On a plain tap the flag stays set until the grid's
                                                    // tap detector clears it.
                                                    onItemTap(item)
                                                }
                                            }
                                        }
                                ) {
                                    // Flag items whose glyphs reach past the grid; sending is blocked while any item is flagged
                                    val epsPx = 0.5f
                                    val glyphLeftPx = pxLeft + refBox.left * sx
                                    // The right edge is the start of the last glyph plus the
                                    // scaled right edge of the glyph box.
                                    val glyphRightPx = pxLeft + (text.length - 1).coerceAtLeast(0) * spacingPx + refBox.right * sx
                                    val top = pyTop
                                    val bottom = pyTop + textHeightPx
                                    // The 0.5px tolerance keeps an item that sits exactly on the
                                    // grid edge from being flagged because of float rounding.
                                    val isOutOfBounds = glyphLeftPx < -epsPx ||
                                        top < -epsPx ||
                                        glyphRightPx > gridWidthPx + epsPx ||
                                        bottom > gridHeightPx + epsPx
                                    // This is written during composition, on every recomposition
                                    // of the item. Send treats items with no entry as inside the
                                    // grid.
                                    itemOutOfBoundsMap[item] = isOutOfBounds
                                    val debugBorder = if (isOutOfBounds) Color.Red.copy(alpha = 0.85f) else Color.Blue.copy(alpha = 0.8f)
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
                                TextItemOnGrid(item, cellSizePx, kind.rows)
                            }
                        }
                    }
                    // Takes the leftover height so the grid stays anchored at the top.
                    Spacer(modifier = Modifier.weight(1f)) // vertical spacer
                }
            } // BoxWithConstraints

            // Bottom toolbar with three popup groups: File / Edit / Marking
            val bottomToolbarHeight = 56.dp
            BottomToolbar(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(bottomToolbarHeight),
                isDeviceConnected = isDeviceConnected,
                onPopupFile = {
                    activePopup = if (activePopup == BottomPopupType.File) null else BottomPopupType.File
                },
                onPopupEdit = {
                    activePopup = if (activePopup == BottomPopupType.Edit) null else BottomPopupType.Edit
                },
                onPopupMarking = {
                    activePopup = if (activePopup == BottomPopupType.Marking) null else BottomPopupType.Marking
                },
                onSettings = { showSettings = true },
                onWifi = {
                    onWifiClick()
                    // Show banner if not already shown this session and device is connected
                    scope.launch {
                        // Same guard as the connection effect, so only one banner shows per
                        // session, whichever path sets the flag first.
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
            val popupModifier = Modifier.fillMaxSize()
            // Clearing follows the same order as renderItems: itemsState, then a non-empty
            // `items`, then the internal list.
            BottomPopup(
                type = activePopup!!,
                modifier = popupModifier,
                onDismiss = { activePopup = null },
                onOpenFileManager = onOpenFileManager,
                onClear = {
                    if (itemsState != null) itemsState.clear()
                    else if (items.isNotEmpty()) (items as? MutableList<TextItem>)?.clear()
                    else internalItems.clear()
                },
                isDeviceConnected = isDeviceConnected,
                onOrigin = {
                    Log.d("GridSend", "Origin pressed: isDeviceConnected=$isDeviceConnected")
                    onOrigin()
                },
                onSend = {
                    Log.d("GridSend", "Send pressed: kind=$kind items=${renderItems.size} pauseEnabled=$pauseEnabled isDeviceConnected=$isDeviceConnected")
                    // Check if any items are out of bounds
                    val hasOutOfBounds = renderItems.any { itemOutOfBoundsMap[it] == true }
                    if (hasOutOfBounds) {
                        // Sending stops here if any rendered item is flagged, and an out-of-bounds
                        // banner is shown instead.
                        Log.w("GridSend", "Send blocked: one or more items are out of bounds")
                        sendBannerIsAck.value = false
                        sendBannerText.value = oobBannerText
                        sendBannerNonce.intValue++
                    } else {
                        // The text is generated only from items that are all inside the grid.
                        val stm = StmGenerator.generate(renderItems, pauseEnabled)
                        // The first 400 characters with CR and LF escaped, so the log entry stays
                        // on one line.
                        val preview = stm.take(400).replace("\r", "\\r").replace("\n", "\\n")
                        Log.d("GridSend", "STM generated: chars=${stm.length} preview=\"$preview\"")
                        scope.launch {
                            // Runs in the composition scope. The default onSendStm always fails,
                            // so it shows the NAK banner.
                            val result = onSendStm(stm)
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
        AnimatedVisibility(
            visible = wifiVisible,
            modifier = Modifier
                .align(Alignment.TopCenter)
                .fillMaxWidth(),
            enter = slideInVertically(initialOffsetY = { fullHeight -> fullHeight }) + fadeIn(),
            exit = slideOutVertically(targetOffsetY = { fullHeight -> fullHeight }) + fadeOut()
        ) {
            Surface(
                color = Color(0xFF1565C0),
                shadowElevation = 6.dp
            ) {
                Text(wifiBannerMessage.value ?: "")
            }
        }

        // Banner UI for Send ACK/NAK
        val sendVisible: Boolean = sendBannerText.value != null
        // Declared after the Wi-Fi banner, so it draws on top when both are visible at the top
        // centre.
        AnimatedVisibility(
            visible = sendVisible,
            modifier = Modifier
                .align(Alignment.TopCenter)
                .fillMaxWidth(),
            enter = slideInVertically(initialOffsetY = { fullHeight -> fullHeight }) + fadeIn(),
            exit = slideOutVertically(targetOffsetY = { fullHeight -> fullHeight }) + fadeOut()
        ) {
            val bg = if (sendBannerIsAck.value) Color(0xFF2E7D32) else Color(0xFFC62828)
            Surface(
                color = bg,
                shadowElevation = 6.dp
            ) {
                Text(sendBannerText.value ?: "")
            }
        }
    }
}

/**
 * Removing font padding keeps the measured "H" box close to the glyph itself. The calibration
 * above depends on that box.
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
