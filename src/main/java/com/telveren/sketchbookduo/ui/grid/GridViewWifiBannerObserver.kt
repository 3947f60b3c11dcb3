/*
 * A lifecycle observer that sets wifiBannerShownThisSession back to false on every ON_START event.
 * Because ON_START fires each time the owner starts again, a true value lasts only until the next
 * start. Every other lifecycle event leaves the flag as it is.
 */
package com.telveren.sketchbookduo.ui.grid

import androidx.compose.runtime.MutableState
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

private class GridViewWifiBannerObserver(
                                    private val wifiBannerShownThisSession: MutableState<Boolean>
                                ) : LifecycleEventObserver {
                                    override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
                                        if (event == Lifecycle.Event.ON_START) {
                                            wifiBannerShownThisSession.value = false
                                        }
                                    }
                                }
