package com.telveren.sketchbookduo.ui.grid

import kotlin.jvm.internal.Lambda

/**
 * No-op toolbar action; invoking it has no effect.
 */
private object BottomToolbarAction3 : Lambda<Unit>(0), () -> Unit {
                                        override fun invoke() {}
                                    }
