package com.telveren.sketchbookduo.ui.grid

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Send
import androidx.compose.material.icons.filled.Smartphone
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.telveren.sketchbookduo.R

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
    // Taps anywhere on the overlay dismiss it. The interaction source is remembered once, and the
    // null indication keeps a ripple from flashing over the whole area.
    Box(
        modifier = modifier.clickable(
            interactionSource = remember { MutableInteractionSource() },
            indication = null,
            onClick = onDismiss,
        ),
    ) {
        // The bottom padding lifts the panel clear of the bottom edge. The fixed light-grey colour
        // ignores the theme surface colour.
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
            // Any other popup type leaves the surface empty, still at least 220dp wide and 72dp
            // above the bottom edge.
            when (type) {
                BottomPopupType.File -> {
                    Row(
                        modifier = Modifier.padding(horizontal = 32.dp, vertical = 16.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.Center,
                    ) {
                        PopupCircleButton(
                            label = stringResource(R.string.grid_popup_local),
                            icon = Icons.Filled.Smartphone,
                            enabled = true,
                            onClick = remember(onDismiss, onOpenFileManager) {
                                {
                                    // The popup is dismissed before the file manager opens, the
                                    // reverse of the other buttons' order.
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
                        PopupCircleButton(
                            label = stringResource(R.string.grid_popup_dash),
                            icon = Icons.Filled.Description,
                            enabled = false,
                            onClick = {},
                        )
                        PopupCircleButton(
                            label = stringResource(R.string.grid_popup_delete),
                            icon = Icons.Filled.Delete,
                            enabled = true,
                            onClick = remember(onDeleteAll, onDismiss) {
                                {
                                    // Every item is deleted first and the popup closes afterwards.
                                    // The lambda is remembered per callback pair so the button
                                    // keeps a stable onClick across recompositions.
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
                        // A 45-degree turn makes the back arrow point diagonally up-left.
                        PopupCircleButton(
                            label = stringResource(R.string.grid_popup_origin),
                            icon = Icons.Filled.ArrowBack,
                            enabled = isDeviceConnected,
                            onClick = remember(onOriginClick, onDismiss) {
                                {
                                    // The origin action runs before the popup closes. It is
                                    // enabled only while a device is connected, so a disconnected
                                    // state shows it greyed out.
                                    onOriginClick()
                                    onDismiss()
                                }
                            },
                            iconRotation = 45f,
                        )
                        PopupCircleButton(
                            label = stringResource(R.string.grid_popup_start),
                            icon = Icons.Filled.PlayArrow,
                            enabled = false,
                            onClick = {},
                        )
                        PopupCircleButton(
                            label = stringResource(R.string.grid_popup_send),
                            icon = Icons.Filled.Send,
                            enabled = isDeviceConnected,
                            onClick = remember(onSendClick, onDismiss) {
                                {
                                    // The send action runs before the popup closes and is gated on
                                    // the same connection flag as origin.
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
