/*
 * Invoking it hides the editor by writing false to the shared show-editor state.
 */
package com.telveren.sketchbookduo

import androidx.compose.runtime.MutableState

internal class HideEditorFromPanelAction(
    private val showEditorState: MutableState<Boolean>,
) : () -> Unit {

    override fun invoke() {
        showEditorState.value = false
    }
}
