/*
 * Removes a lifecycle observer when the owning Compose effect leaves composition.
 */
package com.drateto.chat

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

private class ObserverDisposable(
    private val sheetLifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    override fun dispose() {
        // This must be the same observer instance that was added, or nothing is removed.
        sheetLifecycleOwner.lifecycle.removeObserver(observer)
    }
}
