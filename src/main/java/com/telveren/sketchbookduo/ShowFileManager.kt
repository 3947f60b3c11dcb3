/*
 * A callback that only raises the shared file-manager visibility flag; nothing here lowers it.
 */
package com.telveren.sketchbookduo

import androidx.compose.runtime.MutableState

internal class ShowFileManager(
    private val showFileManager: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showFileManager.value = true
    }
}
