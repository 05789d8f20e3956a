/*
 * Turns each emitted set of pending memory task ids into its first element, or null when the set
 * is empty, and emits that downstream.
 */
package com.drateto.chat

import kotlinx.coroutines.flow.FlowCollector

class FirstPendingMemoryTaskIdCollector(
    private val downstream: FlowCollector<String?>
) : FlowCollector<Set<String>> {
    override suspend fun emit(value: Set<String>) {
        downstream.emit(value.firstOrNull())
    }
}
