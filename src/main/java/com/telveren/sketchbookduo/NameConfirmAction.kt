/*
 * Confirms the name prompt by sanitizing the entered name and closing and clearing the prompt. On
 * the IO dispatcher it then either saves the current text items under that name or renames the
 * chosen file, and afterwards it reloads the sorted file list.
 */
package com.telveren.sketchbookduo

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

private class NameConfirmAction(
    val scope: CoroutineScope,
    val newFileName: MutableState<String>,
    val namePromptMode: MutableState<NamePromptMode>,
    val renameFrom: MutableState<String?>,
    val showNamePrompt: MutableState<Boolean>,
    val context: Context,
    val items: List<TextItem>,
    val savedFiles: MutableState<List<String>>,
) {
    operator fun invoke() {
        val baseName = sanitizeBaseName(newFileName.value)
        // A name that is blank after sanitizing leaves the prompt open with its state untouched.
        if (baseName.isBlank()) return
        // Mode and source are captured before the fields are reset, because the coroutine runs
        // later and would otherwise find renameFrom already null.
        val mode = namePromptMode.value
        val source = renameFrom.value
        showNamePrompt.value = false
        newFileName.value = ""
        renameFrom.value = null
        scope.launch {
            withContext(Dispatchers.IO) {
                when (mode) {
                    NamePromptMode.Create -> FileManager.saveTextItems(context = context, items = items, filename = baseName)
                    NamePromptMode.Rename -> source?.let { FileManager.renameFile(context = context, oldName = it, newName = baseName) }
                    else -> Unit
                }
            }
            refreshFiles(context, savedFiles)
        }
    }
}

/** Re-reads the saved files, sorted, into savedFiles. */
internal suspend fun refreshFiles(context: Context, savedFiles: MutableState<List<String>>) {
    savedFiles.value = withContext(Dispatchers.IO) {
        FileManager.listSavedFiles(context).sorted()
    }
}
