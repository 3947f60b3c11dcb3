package com.telveren.sketchbookduo.ui.grid

import kotlin.jvm.internal.Lambda

/**
 * No-op action; invoking it has no effect and returns Unit.
 */
private object BottomPopupAction3 : Lambda<Unit>(0), () -> Unit {
                                        override fun invoke() {}
                                    }
