/*
 * Callback that, when invoked, passes false to setShowEditor for the shared editor-visibility
 * state.
 */
package com.telveren.sketchbookduo

import androidx.compose.runtime.MutableState

internal class CloseEditorAction(
    private val showEditor: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        setShowEditor(showEditor, false)
    }
}
