package com.telveren.sketchbookduo

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

internal class RemoveEditingItemAction(
    private val itemsState: SnapshotStateList<TextItem>,
    private val editingItemState: MutableState<TextItem?>,
    private val showEditorState: MutableState<Boolean>,
) : () -> Unit {

    override fun invoke() {
        // A null editing item removes nothing; the editor is still hidden either way.
        editingItemState.value?.let { itemsState.remove(element = it) }
        showEditorState.value = false
    }
}
