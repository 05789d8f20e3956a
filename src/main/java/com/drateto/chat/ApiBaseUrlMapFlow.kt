/*
 * Exposes the API base URL as a flow: each collect wraps the collector in ApiBaseUrlMapCollector
 * and collects the preferences flow.
 */
package com.drateto.chat

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import androidx.datastore.preferences.core.Preferences

class ApiBaseUrlMapFlow(
    private val upstream: Flow<Preferences>,
    private val appPreferences: AppPreferences
) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        upstream.collect(ApiBaseUrlMapCollector(collector, appPreferences))
    }
}
