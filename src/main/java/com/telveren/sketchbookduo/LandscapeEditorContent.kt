/*
 * Draws the landscape editor overlay: a full-screen dimmed scrim that hides the editor when
 * tapped, with a rounded panel on top at the end edge that hosts TextItemEditorContent. The caller
 * passes its BoxWithConstraintsScope, so the panel width comes from that box's maxWidth and the
 * panel aligns inside it. The scrim and the editor content share the same show-editor state, and
 * the editor content also gets the editing item and list states.
 */
package com.telveren.sketchbookduo

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.unit.dp

internal class LandscapeEditorContent(
    private val showEditorState: MutableState<Boolean>,
    private val editingItemState: MutableState<TextItem?>,
    private val itemsState: SnapshotStateList<TextItem>,
) {

    @Composable
    operator fun invoke(boxScope: BoxWithConstraintsScope) {
        val layoutDirection = LocalLayoutDirection.current
        // Right-side navigation bar inset, resolved for the current layout direction, so the panel
        // never sits under a side navigation bar in landscape.
        val navEndInset = WindowInsets
            .navigationBars
            .asPaddingValues()
            .calculateRightPadding(layoutDirection)
        // Dimmed scrim behind the editor panel; tapping it closes the editor.
        val scrimInteractionSource = remember { MutableInteractionSource() }
        // Keyed on the state object, so recompositions reuse one handler unless a different state
        // is passed in.
        val scrimOnClick = remember(showEditorState) { HideEditorActionOnScrim(showEditorState) }
        // Indication is null, so taps on the scrim show no ripple.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color.Black.copy(alpha = 0.35f))
                .clickable(
                    interactionSource = scrimInteractionSource,
                    indication = null,
                    onClick = scrimOnClick,
                ),
        )
        val maxWidth = boxScope.maxWidth
        val editorWidthFraction = 0.48f
        val editorMaxWidth = 420.dp
        val editorMinWidth = 320.dp
        val editorHorizontalPadding = 12.dp
        // Example: maxWidth 900dp, inset 48dp and 24dp of padding give 828dp, and 828 × 0.48 =
        // 397.44dp, which lies inside the range; at 600dp with no inset, 576 × 0.48 = 276.48dp is
        // raised to the 320dp minimum.
        val availableWidth = maxWidth -
            navEndInset -
            editorHorizontalPadding * 2
        val editorWidth = (availableWidth * editorWidthFraction).coerceIn(editorMinWidth, editorMaxWidth)
        Surface(
            modifier = boxScope.run {
                // align needs a BoxScope receiver, hence boxScope.run; the inset and padding apply
                // outside the width, so the panel takes up editorWidth plus 24dp plus the inset.
                Modifier
                    .align(Alignment.CenterEnd)
                    .padding(end = navEndInset)
                    .padding(horizontal = editorHorizontalPadding, vertical = editorHorizontalPadding)
                    .fillMaxHeight()
                    .width(editorWidth)
            },
            shape = RoundedCornerShape(18.dp),
            tonalElevation = 6.dp,
            shadowElevation = 6.dp,
            content = {
                TextItemEditorContent(
                    showEditor = showEditorState,
                    editingItem = editingItemState,
                    itemsState = itemsState,
                ).invoke()
            },
        )
    }
}
