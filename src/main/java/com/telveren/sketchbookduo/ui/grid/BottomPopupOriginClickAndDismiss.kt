/*
 * Joins two callbacks into one action that runs onOriginClick first and then onDismiss, always in
 * that order.
 */
package com.telveren.sketchbookduo.ui.grid

private class BottomPopupOriginClickAndDismiss(
                                        private val onOriginClick: () -> Unit,
                                        private val onDismiss: () -> Unit
                                    ) : () -> Unit {
                                        override fun invoke() {
                                            // If onOriginClick throws, onDismiss is never reached.
                                            onOriginClick()
                                            onDismiss()
                                        }
                                    }
