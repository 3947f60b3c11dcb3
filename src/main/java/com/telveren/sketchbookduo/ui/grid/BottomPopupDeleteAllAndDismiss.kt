/*
 * Joins two callbacks into one action that runs onDeleteAll first and then onDismiss, always in
 * that order.
 */
package com.telveren.sketchbookduo.ui.grid

private class BottomPopupDeleteAllAndDismiss(
                                        private val onDeleteAll: () -> Unit,
                                        private val onDismiss: () -> Unit
                                    ) : () -> Unit {
                                        override fun invoke() {
                                            // If onDeleteAll throws, onDismiss is never reached
                                            // and the exception propagates.
                                            onDeleteAll()
                                            onDismiss()
                                        }
                                    }
