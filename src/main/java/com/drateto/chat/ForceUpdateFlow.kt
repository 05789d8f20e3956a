/*
 * Exposes the force-update flag as a flow; each collect routes the preferences upstream through a
 * new ForceUpdateCollector.
 */
package com.drateto.chat

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import androidx.datastore.preferences.core.Preferences

class ForceUpdateFlow(
    private val upstream: Flow<Preferences>
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        upstream.collect(ForceUpdateCollector(collector))
    }
}
