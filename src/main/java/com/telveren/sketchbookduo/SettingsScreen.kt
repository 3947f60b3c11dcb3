/*
 * Draws a bottom-sheet settings panel over a dimmed, full-screen backdrop and sends every choice
 * back through the caller's callbacks. The only state the screen holds itself is dragOffset. The
 * size chips, the pause switch and the vertical drag are each wired to small action objects that
 * receive those callbacks, and the drag objects also receive dragOffset. The panel's vertical
 * position is read from dragOffset inside offset {}, so a drag that changes it moves the panel at
 * layout time.
 */
package com.telveren.sketchbookduo

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import com.telveren.sketchbookduo.ui.grid.GridKind
import kotlin.math.roundToInt

/**
 * Settings panel over the grid: the grid size, the pause flag and the app's version. A size
 * choice, a drag down past the threshold or a tap outside the panel closes it.
 */
@Composable
fun SettingsScreen(
    kind: GridKind,
    pauseEnabled: Boolean,
    onGridChanged: (GridKind) -> Unit,
    onPauseChanged: (Boolean) -> Unit,
    onClose: () -> Unit,
) {
    // versionName is remembered with context as its key, so the package-manager lookup runs once
    // per context and not on every recomposition.
    val context = LocalContext.current
    val versionName = remember(context) {
        // orEmpty turns a null versionName into an empty string, so the version line below still
        // formats.
        context.packageManager.getPackageInfo(context.packageName, 0).versionName.orEmpty()
    }
    // This is shared by the drag handlers and the offset lambda. It holds pixels, and a positive
    // value moves the panel down.
    val dragOffset = remember { mutableFloatStateOf(0f) }
    // The threshold is converted to pixels at the current density so it can be compared with pixel
    // drag distances; at a density of 2.5, for example, it is 300 px.
    val dismissDragThreshold = with(LocalDensity.current) { 120.dp.toPx() }

    // The backdrop fills the screen and takes clicks with no ripple, so any tap that reaches it
    // calls onClose.
    Box(
        Modifier
            .fillMaxSize()
            .background(Color.Black.copy(alpha = 0.35f))
            .clickable(remember { MutableInteractionSource() }, null, onClick = onClose)
    ) {
        // The empty clickable on the panel takes taps on the panel itself, so they never fall
        // through to the backdrop's onClose.
        Surface(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .fillMaxWidth()
                .offset { IntOffset(0, dragOffset.floatValue.roundToInt()) }
                .clickable(remember { MutableInteractionSource() }, null) {}
                .pointerInput(Unit) {
                    // pointerInput is keyed on Unit, so the drag detector is set up once and is
                    // not restarted on recomposition.
                    detectVerticalDragGestures(
                        onDragEnd = DismissDragAction(dismissDragThreshold, onClose, dragOffset),
                        onVerticalDrag = SettingsDragHandler(dragOffset),
                    )
                },
            shape = RoundedCornerShape(topStart = 18.dp, topEnd = 18.dp),
            tonalElevation = 6.dp,
        ) {
            Column(Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Text(stringResource(R.string.settings_title), style = MaterialTheme.typography.titleLarge)
                Text(stringResource(R.string.settings_section_model_size), style = MaterialTheme.typography.titleSmall)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Each size is paired with its own action. A chip shows as selected when its
                    // GridKind equals the kind passed in.
                    val choices = listOf(
                        GridKind.C15x15 to SetGrid15x15Action(onGridChanged, onClose),
                        GridKind.C33x15 to SetGrid33x15Action(onGridChanged, onClose),
                        GridKind.C80x20 to SetGrid80x20Action(onGridChanged, onClose),
                    )
                    // The chip label is built from the kind's cols and rows, which GridJobsTest
                    // finds as "33×15".
                    for ((choice, action) in choices) {
                        FilterChip(
                            selected = choice == kind,
                            onClick = action,
                            label = { Text("${choice.cols}×${choice.rows}") },
                        )
                    }
                }
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    Text(stringResource(R.string.settings_enable_pause), Modifier.weight(1f))
                    // The switch shows only the caller's pauseEnabled and holds no state of its
                    // own, so it flips only when the caller passes a new value.
                    Switch(checked = pauseEnabled, onCheckedChange = PauseChangedHandler(onPauseChanged))
                }
                // versionName is passed as the format argument of the settings_version string.
                Text(
                    stringResource(R.string.settings_version, versionName),
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
    }
}
