package com.telveren.sketchbookduo.ui.grid

import kotlin.jvm.internal.Lambda

/**
 * Callback taking a GridKind that ignores its argument and does nothing.
 */
private object GridViewKindCallback : Lambda<Unit>(1), (GridKind) -> Unit {
                                        override fun invoke(it: GridKind) {}
                                    }
