/*
 * Wraps a lifecycle owner and observer as a Compose disposable-effect result whose disposal
 * unregisters that observer from the owner's lifecycle.
 */
package com.drateto.chat

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

/**
 * 生命周期观察者移除器
 *
 * 在组合项被释放时自动从Lifecycle中移除观察者。
 *
 * @param lifecycleOwner 生命周期持有者
 * @param observer 要移除的生命周期观察者
 */
class LifecycleObserverRemoval(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    override fun dispose() {
        // Compose calls this when the effect leaves composition or its keys change.
        lifecycleOwner.lifecycle.removeObserver(observer)
    }
}
