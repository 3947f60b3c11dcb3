/*
 * Removes the item under edit from the shared list, if one is set, then closes the editor.
 */
package com.telveren.sketchbookduo

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

internal class RemoveEditingItemAction(
    private val itemsState: SnapshotStateList<TextItem>,
    private val editingItem: MutableState<TextItem?>,
    private val showEditor: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        val toRemove = getEditingItem(editingItem)
        // With no item under edit, nothing is removed but the editor still closes.
        if (toRemove != null) {
            itemsState.remove(toRemove)
        }
        setShowEditor(showEditor, false)
    }
}
