package com.drateto.chat

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class AppPreferencesChatCleanupModeFlowCollector(
    private val collector: FlowCollector<String>,
) : FlowCollector<Preferences> {
    /**
     * Keep the "FIXED" default in step with AppPreferencesChatCleanupModeFlow so both paths report
     * the same mode.
     */
    override suspend fun emit(value: Preferences) {
          val keyValue = value[AppPreferences.PREF_CHAT_CLEANUP_MODE] ?:
              "FIXED"
          return collector.emit(value = keyValue)
        }
}
