package com.drateto.chat

import kotlinx.coroutines.flow.FlowCollector

class FirstPendingMemoryTaskIdCollector<T>(
    private val downstream: FlowCollector<String?>
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        // An empty set gives null; otherwise the result follows the set's iteration order.
        downstream.emit((value as Set<String>).firstOrNull())
    }
}
