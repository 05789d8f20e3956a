/*
 * Flow collector that increments a shared Int state on every emitted Unit, so each upstream signal
 * triggers a refresh.
 */
package com.drateto.chat

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector

private class RefreshTriggerCollector<T>(
    private val refreshDbTrigger: MutableState<Int>,
) : FlowCollector<Unit> {

    override suspend fun emit(value: Unit) {
        val current = refreshDbTrigger.value
        refreshDbTrigger.value = current + 1
    }
}
