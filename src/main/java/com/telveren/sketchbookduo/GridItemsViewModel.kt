package com.telveren.sketchbookduo

import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.lifecycle.ViewModel

/**
 * ViewModel that stores the grid items independent of the navigation entry.
 */
class GridItemsViewModel : ViewModel() {
    /**
     * Snapshot state list, so Compose recomposes when items are added or removed.
     */
    val items = mutableStateListOf<TextItem>()
}
