/*
 * Creates a placeholder text item at the tapped coordinates, adds it to the shared list and opens
 * the editor on it at once.
 */
package com.telveren.sketchbookduo

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

internal class NewTextItemAt(
    private val items: SnapshotStateList<TextItem>,
    private val editingItem: MutableState<TextItem?>,
    private val showEditor: MutableState<Boolean>,
) : (Float, Float) -> Unit {
    override operator fun invoke(tx: Float, ty: Float) {
        val defaultTextSizeCm = 5f
        val item = TextItem(
            text = "TEXT",
            x = tx,
            y = ty,
            height = defaultTextSizeCm,
            angle = 0f,
            spacing = defaultTextSizeCm * 0.8f,
            widthPercentage = 0.6f,
            force = 50,
            quality = 50,
            font = "F1"
        )
        // The item is added before the editor opens, so the list already holds it when the editor
        // shows it.
        items.add(item)
        editingItem.value = item
        showEditor.value = true
    }
}
