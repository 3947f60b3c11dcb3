/*
 * A no-op action: invoking it does nothing and returns Unit.
 */
package com.telveren.sketchbookduo.ui.grid

private object BottomPopupAction2 : () -> Unit {
                                        override fun invoke() {}
                                    }
