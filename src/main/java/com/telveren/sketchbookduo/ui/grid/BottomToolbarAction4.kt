/*
 * A no-op action: invoking it does nothing and returns Unit.
 */
package com.telveren.sketchbookduo.ui.grid

private object BottomToolbarAction4 : () -> Unit {
                                        override fun invoke() {}
                                    }
