/*
 * Acts as the result of a Compose DisposableEffect. When the effect is disposed, it removes the
 * given observer from the owner's lifecycle, so after that the observer gets no further lifecycle
 * events from that owner.
 */
package com.telveren.sketchbookduo.ui.grid

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

class GridViewObserverDisposable(
                                    private val lifecycleOwner: LifecycleOwner,
                                    private val observer: LifecycleEventObserver
                                ): DisposableEffectResult {
                                    override fun dispose() {
                                        lifecycleOwner.lifecycle.removeObserver(observer)
                                    }
                                }
