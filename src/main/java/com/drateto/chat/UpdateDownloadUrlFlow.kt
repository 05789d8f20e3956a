/*
 * Exposes the update download URL as a flow; each collect routes the preferences upstream through
 * a new UpdateDownloadUrlCollector.
 */
package com.drateto.chat

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import androidx.datastore.preferences.core.Preferences

class UpdateDownloadUrlFlow(
    private val upstream: Flow<Preferences>
) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        upstream.collect(UpdateDownloadUrlCollector(collector))
    }
}
