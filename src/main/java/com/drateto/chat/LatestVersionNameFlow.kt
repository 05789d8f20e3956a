/*
 * Exposes the latest version name as a flow; each collect routes the preferences upstream through
 * a new LatestVersionNameCollector.
 */
package com.drateto.chat

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import androidx.datastore.preferences.core.Preferences

class LatestVersionNameFlow(
    private val upstream: Flow<Preferences>
) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        upstream.collect(LatestVersionNameCollector(collector))
    }
}
