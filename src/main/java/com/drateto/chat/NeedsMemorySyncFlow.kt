/*
 * Adapts a preferences flow into a Boolean flow; each collect passes the caller's collector,
 * wrapped in a new NeedsMemorySyncCollector, to upstream.
 */
package com.drateto.chat

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class NeedsMemorySyncFlow(
    private val upstream: Flow<Preferences>
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        upstream.collect(NeedsMemorySyncCollector(collector))
    }
}
