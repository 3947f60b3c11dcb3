/*
 * Fixed grid sizes, each pairing a column count with a row count.
 */
package com.telveren.sketchbookduo.ui.grid

enum class GridKind(val cols: Int, val rows: Int) {
    C33x15(33, 15),
    C80x20(80, 20),
    C15x15(15, 15),
}
