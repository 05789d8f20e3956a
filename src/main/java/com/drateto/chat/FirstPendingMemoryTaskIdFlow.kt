/*
 * Wraps a flow of id sets so that each collect routes through a new
 * FirstPendingMemoryTaskIdCollector, giving downstream the first id or null.
 */
package com.drateto.chat

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class FirstPendingMemoryTaskIdFlow(
    private val upstream: Flow<Set<String>>
) : Flow<String?> {
    override suspend fun collect(collector: FlowCollector<String?>) {
        upstream.collect(FirstPendingMemoryTaskIdCollector(collector))
    }
}
