package com.telveren.sketchbookduo.ui.grid

import kotlin.jvm.internal.Lambda

/**
 * Runs the origin click handler first, then dismisses the popup; the order is fixed here.
 */
private class BottomPopupOriginClickAndDismiss(
                                        private val onOriginClick: () -> Unit,
                                        private val onDismiss: () -> Unit
                                    ) : Lambda<Unit>(0), () -> Unit {
                                        /**
                                         * If onOriginClick throws, onDismiss is skipped and the
                                         * popup stays open.
                                         */
                                        override fun invoke() {
                                            onOriginClick()
                                            onDismiss()
                                        }
                                    }
