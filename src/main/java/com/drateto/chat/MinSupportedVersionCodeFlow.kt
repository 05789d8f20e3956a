/*
 * Exposes the minimum supported version code as a flow; each collect routes preferences through a
 * new MinSupportedVersionCodeCollector.
 */
package com.drateto.chat

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import androidx.datastore.preferences.core.Preferences

class MinSupportedVersionCodeFlow(
    private val upstream: Flow<Preferences>
) : Flow<Int> {
    override suspend fun collect(collector: FlowCollector<Int>) {
        upstream.collect(MinSupportedVersionCodeCollector(collector))
    }
}
