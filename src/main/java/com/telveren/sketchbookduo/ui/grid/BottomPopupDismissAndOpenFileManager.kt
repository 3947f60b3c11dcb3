package com.telveren.sketchbookduo.ui.grid

import kotlin.jvm.internal.Lambda

/**
 * Runs two callbacks in order: the popup is dismissed first, then the file manager opens.
 */
private class BottomPopupDismissAndOpenFileManager(
                                        private val onDismiss: () -> Unit,
                                        private val onOpenFileManager: () -> Unit
                                    ) : Lambda<Unit>(0), () -> Unit {
                                        /**
                                         * If onDismiss throws, onOpenFileManager is never called.
                                         */
                                        override fun invoke() {
                                            onDismiss()
                                            onOpenFileManager()
                                        }
                                    }
