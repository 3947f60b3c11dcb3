package com.telveren.sketchbookduo

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList

/**
 * Builds the editor for the item currently being edited, wiring its close and remove callbacks to
 * the shared states.
 */
internal class TextItemEditorContent(
    private val showEditorState: MutableState<Boolean>,
    private val editingItemState: MutableState<TextItem?>,
    private val itemsState: SnapshotStateList<TextItem>,
) {

    @Composable
    operator fun invoke() {
        // Requires a non-null editing item; composing while it is null throws.
        val itemSnapshot = editingItemState.value!!
        val inCloseEditor = remember(showEditorState) {
            HideEditorFromEditorAction(showEditorState)
        }
        // Removes the edited item from the list and then closes the editor.
        val inCloseEditor1 = remember(editingItemState, itemsState, showEditorState) {
            RemoveEditingItemAction(itemsState, editingItemState, showEditorState)
        }
        TextItemEditor(itemSnapshot, inCloseEditor, inCloseEditor1)
    }
}
