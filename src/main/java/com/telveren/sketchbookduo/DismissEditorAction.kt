/*
 * Editor dismiss callback that, like closing, passes false to setShowEditor for the shared state.
 */
package com.telveren.sketchbookduo

import androidx.compose.runtime.MutableState

internal class DismissEditorAction(
    private val showEditor: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        setShowEditor(showEditor, false)
    }
}
