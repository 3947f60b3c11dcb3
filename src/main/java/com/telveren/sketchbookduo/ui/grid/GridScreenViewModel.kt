/*
 * Keeps the grid size and the placed text items as Compose state, so a UI reading them recomposes
 * when they change. Switching grid kind rescales every item from the old dimensions to the new
 * ones before the new kind is stored, since the ratios need both. New items get fixed default
 * styling and, unless told otherwise, are clamped into the current grid.
 */
package com.telveren.sketchbookduo.ui.grid

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import com.telveren.sketchbookduo.TextItem
import java.util.UUID

class GridScreenViewModel(initialGrid: GridKind = GridKind.C33x15) : ViewModel() {
    var gridKind by mutableStateOf(initialGrid)
        private set

    val textItems = mutableStateListOf<TextItem>()

    /**
     * Cambia el tamaño de la grilla y, si [rescaleItems] es true, escala proporcionalmente
     * las posiciones/tamaños de los elementos desde las dimensiones antiguas a las nuevas.
     */
    fun setGridKind(newKind: GridKind, rescaleItems: Boolean = true) {
        val old = gridKind
        // If the kind is the same, it returns early and leaves the items and state untouched.
        if (old == newKind) return
        if (rescaleItems) rescaleAllItems(old, newKind)
        gridKind = newKind
    }

    private fun rescaleAllItems(old: GridKind, new: GridKind) {
        // Example: going from C33x15 to C80x20 gives sx = 80/33 ≈ 2.42 and sy = 20/15 ≈ 1.33, so
        // an x of 10 becomes about 24.2.
        val sx = new.cols.toFloat() / old.cols.toFloat()
        val sy = new.rows.toFloat() / old.rows.toFloat()
        textItems.forEach { item ->
            item.setX(item.x.value * sx)
            item.setY(item.y.value * sy)
            // Height scales by the row ratio only.
            item.setHeight(item.height.value * sy)
            // Acota a los límites de la nueva grilla
            item.setX(item.x.value.coerceIn(0f, new.cols.toFloat()))
            item.setY(item.y.value.coerceIn(0f, new.rows.toFloat()))
        }
    }

    fun addTextItemAt(x: Float, y: Float, text: String = "TEXT", clampToGrid: Boolean = true): TextItem {
        val item = TextItem(
            text = text,
            x = x, y = y,
            height = 1.5f,
            angle = 0f, spacing = 0f,
            widthPercentage = 0.6f,
            force = 5,
            quality = 5,
            font = "F1"
        )
        if (clampToGrid) {
            item.setX(item.x.value.coerceIn(0f, gridKind.cols.toFloat()))
            item.setY(item.y.value.coerceIn(0f, gridKind.rows.toFloat()))
        }
        textItems.add(item)
        return item
    }

    fun addTextItem(item: TextItem) { textItems.add(item) }

    /**
     * Removes every item with this id; an unknown id changes nothing.
     */
    fun removeTextItem(id: UUID) { textItems.removeAll { it.id == id } }

}
