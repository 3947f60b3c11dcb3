package com.telveren.sketchbookduo.ui.grid

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

// Toolbar button that reacts to taps, long presses and the pressed state.
@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun BottomToolbarItem(
    label: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    // Color por botón
    baseColor: Color = Color(0xFF007AFF),
    onLongClick: (() -> Unit)? = null
) {
    // The same source goes to combinedClickable, so pressed follows that button's own touches.
    val interactionSource = remember { MutableInteractionSource() }
    val pressed by interactionSource.collectIsPressedAsState()

    // Indication is null, so the only press feedback is the text color change below. The
    // long-press lambda is always passed, so a long press is always handled and does nothing when
    // onLongClick is null.
    Box(
        modifier = modifier
            .padding(horizontal = 4.dp, vertical = 6.dp)
            .combinedClickable(
                interactionSource = interactionSource,
                indication = null,
                enabled = enabled,
                onLongClick = { onLongClick?.invoke() },
                onClick = onClick
            ),
        contentAlignment = Alignment.Center
    ) {
        // Disabled is checked first, so a disabled button stays gray even while pressed.
        val textColor = when {
            !enabled -> Color(0xFFB0B0B0)
            pressed -> baseColor.copy(alpha = 0.4f) // efecto de apagado al presionar
            else -> baseColor
        }

        // The label shrinks from 14 sp to no less than 10 sp to fit on one line.
        AutoSizeSingleLineText(
            text = label,
            color = textColor,
            modifier = Modifier.fillMaxWidth(),
            maxFontSizeSp = 14f,
            minFontSizeSp = 10f
        )
    }
}
