/*
 * Opens the editor on an existing item: it sets the item as the edited one, then raises the
 * show-editor flag.
 */
package com.telveren.sketchbookduo

import androidx.compose.runtime.MutableState

internal class EditTextItem(
    private val editingItem: MutableState<TextItem?>,
    private val showEditor: MutableState<Boolean>,
) : ((TextItem) -> Unit){
    override fun invoke(item: TextItem){
        editingItem.value = item
        showEditor.value = true
    }

}
