/*
 * Adapts a preferences flow into a flow of id sets; each collect wraps the caller's collector in a
 * new PendingMemoryTaskIdsCollector.
 */
package com.drateto.chat

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class PendingMemoryTaskIdsFlow(
    private val upstream: Flow<Preferences>
) : Flow<Set<String>> {
    override suspend fun collect(collector: FlowCollector<Set<String>>) {
        upstream.collect(PendingMemoryTaskIdsCollector(collector))
    }
}
