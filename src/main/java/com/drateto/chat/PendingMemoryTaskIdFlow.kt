/*
 * Turns a preferences flow into a flow of nullable ids; each collect hands upstream a new
 * PendingMemoryTaskIdCollector built around the caller's collector.
 */
package com.drateto.chat

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class PendingMemoryTaskIdFlow(
    private val upstream: Flow<Preferences>
) : Flow<String?> {
    override suspend fun collect(collector: FlowCollector<String?>) {
        upstream.collect(PendingMemoryTaskIdCollector(collector))
    }
}
