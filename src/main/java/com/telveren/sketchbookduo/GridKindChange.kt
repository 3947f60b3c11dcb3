/*
 * Adapts GridScreenViewModel.setGridKind to a plain (GridKind) -> Unit callback and passes each
 * selected kind on unchanged.
 */
package com.telveren.sketchbookduo

import com.telveren.sketchbookduo.ui.grid.GridKind
import com.telveren.sketchbookduo.ui.grid.GridScreenViewModel

internal class GridKindChange(
    private val gridVm: GridScreenViewModel,
) : (GridKind) -> Unit {
    override fun invoke(kind: GridKind) {
        gridVm.setGridKind(kind)
    }
}
