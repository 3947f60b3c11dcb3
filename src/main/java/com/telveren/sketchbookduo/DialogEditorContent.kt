/*
 * Draws the text editor as a bottom sheet over a dimmed full-screen scrim, and hosts the editor
 * content built from the same visibility flag, edited item and item list. Tapping the scrim runs
 * HideEditorAction with the visibility flag. As a composable function object, it can be passed
 * wherever a composable lambda is expected.
 */
package com.telveren.sketchbookduo

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

internal class DialogEditorContent(
    private val showEditor: MutableState<Boolean>,
    private val editingItem: MutableState<TextItem?>,
    private val items: SnapshotStateList<TextItem>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        BoxWithConstraints(Modifier.fillMaxSize()) {
            Box(
                Modifier
                    .fillMaxSize()
                    .background(Color.Black.copy(alpha = 0.35f))
                    .clickable(remember {
                        MutableInteractionSource()
                    }, null, onClick = remember(showEditor) { HideEditorAction(showEditor) }),
            )

            val bottomInset =
                WindowInsets.navigationBars.asPaddingValues().calculateBottomPadding()
            // The sheet is half the height measured by BoxWithConstraints, so 800dp gives a 400dp
            // sheet.
            val sheetHeight = maxHeight * 0.50f

            // The sheet comes after the scrim, so it draws on top and gets taps first. The bottom
            // padding lifts it 12dp above the navigation bar.
            Surface(
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .fillMaxWidth()
                    .padding(bottom = bottomInset + 12.dp)
                    .height(sheetHeight),
                shape = RoundedCornerShape(18.dp),
                tonalElevation = 6.dp,
                shadowElevation = 6.dp,
            ) {
                TextItemEditorContent(showEditor, editingItem, items)()
            }
        }
    }
}
