/*
 * Sends GridKind.C15x15 to onGridChanged, logs the change, then calls onDismiss, so the grid
 * updates before dismissal.
 */
package com.telveren.sketchbookduo

import android.util.Log

import com.telveren.sketchbookduo.ui.grid.GridKind

class SetGrid15x15Action(
    private val onGridChanged: (GridKind) -> Unit,
    private val onDismiss: () -> Unit
) : () -> Unit {
    override fun invoke() {
        onGridChanged(GridKind.C15x15)
        Log.d("Settings", "⚙️ gridSize changed to 15 x 15")
        onDismiss()
    }
}
