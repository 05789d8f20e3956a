/*
 * Emits whether screenshot quick analysis is enabled for each upstream Preferences snapshot,
 * reading an unset key as false.
 */
package com.drateto.chat

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class AppPreferencesScreenshotQuickAnalysisEnabledFlow(
    private val upstream: Flow<Preferences>,
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        // upstream.collect runs once for each call to collect on this flow.
        upstream.collect(FlowCollector { value ->
          return@FlowCollector collector.emit(value[AppPreferences.PREF_SCREENSHOT_QUICK_ANALYSIS_ENABLED] ?: false)
        })
    }
}
