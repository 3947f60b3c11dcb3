/*
 * Composable content that shows the editor for the current item, wiring its dismiss and remove
 * callbacks to the shared editor and list state.
 */
package com.telveren.sketchbookduo

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList

internal class TextItemEditorContent(
    private val showEditor: MutableState<Boolean>,
    private val editingItem: MutableState<TextItem?>,
    private val itemsState: SnapshotStateList<TextItem>
) {
    @Composable
    operator fun invoke() {
        // An item must be set before this runs; with none, the non-null assertion throws.
        val item: TextItem = getEditingItem(editingItem)!!
        // remember keyed on the states keeps the same callback instance across recompositions
        // until a key changes.
        val onDismiss: () -> Unit = remember(showEditor) { DismissEditorAction(showEditor) }
        val onRemove: () -> Unit =
            remember(editingItem, itemsState, showEditor) {
                RemoveEditingItemAction(itemsState, editingItem, showEditor)
            }

        // The editor's Remove, once confirmed, removes the item being edited.
        TextItemEditor(item, onDismiss, onRemove)
    }
}
