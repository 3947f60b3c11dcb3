package com.telveren.sketchbookduo.ui.grid

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telveren.sketchbookduo.R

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
    val barBg = Color(0xFFF5F5F5)

    Box(
        modifier = modifier
            .background(barBg)
            .padding(horizontal = 12.dp, vertical = 8.dp)
    ) {
        // Every item has weight(1f), so the five share the width equally and SpaceBetween has no
        // space left to spread.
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
    val dynamicColor = baseColor
    
    // Enabled items tint from baseColor: fill at 10% alpha, border at 25%, label at full strength.
    // Disabled items ignore baseColor.
    Card(
        modifier = modifier
            .height(48.dp)
            .padding(horizontal = 4.dp),
        colors = CardDefaults.cardColors(
            containerColor = if (enabled) dynamicColor.copy(alpha = 0.1f) else Color(0xFF121210).copy(alpha = 0.03f)
        ),
        border = BorderStroke(
            width = 1.dp,
            color = if (enabled) dynamicColor.copy(alpha = 0.25f) else Color(0xFF121210).copy(alpha = 0.05f)
        ),
        shape = RoundedCornerShape(8.dp),
        onClick = onClick
    ) {
        // Fills the whole card so the long-press area is the full button, not just the label.
        Box(
            modifier = Modifier.fillMaxSize()
                .then(
                    if (onLongClick != null) {
                        // Keyed on Unit, so the gesture detector is set up once and is not
                        // restarted when this item recomposes.
                        Modifier.pointerInput(Unit) {
                            // Taps inside this box are handled here instead of by the Card, so
                            // onTap has to call onClick too or a plain tap would do nothing.
                            detectTapGestures(
                                onTap = { onClick() },
                                onLongPress = { onLongClick() }
                            )
                        }
                    } else Modifier
                ),
            contentAlignment = Alignment.Center
        ) {
            // The explicit fontSize overrides the size from labelSmall.
            Text(
                text = label,
                style = MaterialTheme.typography.labelSmall,
                color = if (enabled) dynamicColor else Color(0xFF121210).copy(alpha = 0.1f),
                fontWeight = FontWeight.Bold,
                letterSpacing = 1.sp,
                fontSize = 10.sp
            )
        }
    }
}
