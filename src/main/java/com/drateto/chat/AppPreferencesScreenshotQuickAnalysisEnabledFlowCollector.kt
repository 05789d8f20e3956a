/*
 * Forwards the screenshot quick analysis flag from each Preferences value to the wrapped
 * collector, defaulting to false when the key is missing.
 */
package com.drateto.chat

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class AppPreferencesScreenshotQuickAnalysisEnabledFlowCollector(
    private val collector: FlowCollector<Boolean>,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
          val keyValue = value[AppPreferences.PREF_SCREENSHOT_QUICK_ANALYSIS_ENABLED] ?: false
          // Suspends until the downstream collector has finished handling the value.
          return collector.emit(value = keyValue)
        }
}
