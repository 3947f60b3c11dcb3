/*
 * Invoking it sets the shared show-editor state to false, which hides the editor.
 */
package com.telveren.sketchbookduo

import androidx.compose.runtime.MutableState

internal class HideEditorFromEditorAction(
    private val showEditorState: MutableState<Boolean>,
) : () -> Unit {

    override fun invoke() {
        showEditorState.value = false
    }
}
