/*
 * Joins two callbacks into one action that runs onDismiss first and then onOpenFileManager, the
 * reverse of the other popup combinations.
 */
package com.telveren.sketchbookduo.ui.grid

private class BottomPopupDismissAndOpenFileManager(
                                        private val onDismiss: () -> Unit,
                                        private val onOpenFileManager: () -> Unit
                                    ) : () -> Unit {
                                        override fun invoke() {
                                            // If onDismiss throws, onOpenFileManager is never
                                            // reached.
                                            onDismiss()
                                            onOpenFileManager()
                                        }
                                    }
