/*
 * Returned from a DisposableEffect so that when the effect leaves composition, the observer is
 * removed from the owner's lifecycle.
 */
package com.drateto.chat

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

class HomeLifecycleObserverDisposable(
    private val homeLifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver
) : DisposableEffectResult {
    override fun dispose() {
        homeLifecycleOwner.lifecycle.removeObserver(observer)
    }
}
