/*
 * Invoking it hides the editor by setting the shared show-editor state to false.
 */
package com.telveren.sketchbookduo

import androidx.compose.runtime.MutableState

internal class HideEditorAction(
    private val showEditorState: MutableState<Boolean>,
) : () -> Unit {

    override fun invoke() {
        showEditorState.value = false
    }
}
