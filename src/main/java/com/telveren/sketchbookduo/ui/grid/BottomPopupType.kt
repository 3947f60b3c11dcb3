/*
 * Enumerates the three kinds of bottom popup in the grid UI.
 */
package com.telveren.sketchbookduo.ui.grid

enum class BottomPopupType {
    File, Edit
    ,Marking
}
