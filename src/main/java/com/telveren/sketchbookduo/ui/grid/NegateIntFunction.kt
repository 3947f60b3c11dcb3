/*
 * Negates an Int; Int.MIN_VALUE overflows and comes back unchanged.
 */
package com.telveren.sketchbookduo.ui.grid

private object NegateIntFunction : (Int) -> Int {
    override fun invoke(value: Int): Int = -value
}
