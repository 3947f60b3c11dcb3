package com.telveren.sketchbookduo.ui.grid

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// The PopupCircleButton composable draws a round tappable icon with a label beneath it.

@Composable
private fun PopupCircleButton(
    label: String,
    icon: ImageVector,
    enabled: Boolean,
    onClick: () -> Unit,
    iconRotation: Float = 0f
) {
    val tint = if (enabled) Color(0xFF007AFF) else Color(0xFFB0B0B0)
    val bg   = if (enabled) Color.White else Color(0xFFF0F0F0)

    // When disabled, the grey colours are dimmed further to 60% alpha across the icon, background
    // and label.
    Column(
        modifier = Modifier
            .padding(horizontal = 4.dp)
            .alpha(if (enabled) 1f else 0.6f),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // The corner radius of 36dp is half the 72dp size, so the rounded shape draws as a full
        // circle. Only this box takes taps, not the label below it.
        Box(
            modifier = Modifier
                .size(72.dp)
                .background(bg, RoundedCornerShape(36.dp)) // círculo
                .clickable(enabled = enabled, onClick = onClick),
            contentAlignment = Alignment.Center
        ) {
            // The rotation is applied in the graphics layer, so it turns the drawn icon without
            // changing its measured size or position.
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
        Text(text = label, color = tint, fontSize = 14.sp)
    }
}
