/*
 * Callback that, when invoked, passes false to setShowFileManager for the shared file-manager
 * visibility state.
 */
package com.telveren.sketchbookduo

import androidx.compose.runtime.MutableState

internal class CloseFileManagerAction(
    private val showFileManager: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        setShowFileManager(showFileManager, false)
    }
}
