/*
 * Joins two callbacks into one action that runs onSendClick first and then onDismiss, always in
 * that order.
 */
package com.telveren.sketchbookduo.ui.grid

private class BottomPopupSendClickAndDismiss(
                                        private val onSendClick: () -> Unit,
                                        private val onDismiss: () -> Unit
                                    ) : () -> Unit {
                                        override fun invoke() {
                                            // If onSendClick throws, onDismiss is never reached.
                                            onSendClick()
                                            onDismiss()
                                        }
                                    }
