/*
 * A no-op callback that ignores the GridKind it is given.
 */
package com.telveren.sketchbookduo.ui.grid

private object GridViewKindCallback : (GridKind) -> Unit {
                                        override fun invoke(it: GridKind) {}
                                    }
