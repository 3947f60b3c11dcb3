/*
 * Closes the name prompt and clears both the typed name and the rename source, so the input is
 * dropped without saving or renaming.
 */
package com.telveren.sketchbookduo

import androidx.compose.runtime.MutableState

private class NamePromptDismissAction(
    val showNamePrompt: MutableState<Boolean>,
    val newFileName: MutableState<String>,
    val renameFrom: MutableState<String?>,
) {
    operator fun invoke() {
        showNamePrompt.value = false
        newFileName.value = ""
        renameFrom.value = null
    }
}
