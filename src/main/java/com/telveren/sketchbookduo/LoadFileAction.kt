/*
 * Loads a named file's text items into the shared list, replacing what it held, and reports the
 * count in a non-error banner.
 */
package com.telveren.sketchbookduo

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlinx.coroutines.CoroutineScope

internal class LoadFileAction(
    private val context: Context,
    private val itemsState: SnapshotStateList<TextItem>,
    private val showEditor: MutableState<Boolean>,
    private val editingItem: MutableState<TextItem?>,
    private val sendScope: CoroutineScope,
    private val bannerIsError: MutableState<Boolean>,
    private val bannerMessage: MutableState<String?>,
    private val showFileManager: MutableState<Boolean>,
) : (String) -> Unit {
    override fun invoke(fileBaseName: String) {
        // The editor closes and its item is cleared before the list is replaced, so no stale item
        // stays selected.
        setShowEditor(showEditor, false)
        setEditingItem(editingItem, null)
        val loaded = FileManager.loadTextItems(context, fileBaseName)
        // A null result leaves the list untouched and shows no banner, but the file manager still
        // closes.
        if (loaded != null) {
            itemsState.clear()
            itemsState.addAll(loaded)
            showBanner(sendScope, bannerIsError, bannerMessage, "Loaded ${loaded.size} items", false)
        }
        setShowFileManager(showFileManager, false)
    }
}
