package com.drateto.chat

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class AppPreferencesChatCleanupOptionFlowCollector(
    private val collector: FlowCollector<String>,
) : FlowCollector<Preferences> {
    /**
     * A missing PREF_CHAT_CLEANUP_OPTION is replaced by the same default literal as
     * AppPreferencesChatCleanupOptionFlow.
     */
    override suspend fun emit(value: Preferences) {
          val keyValue = value[AppPreferences.PREF_CHAT_CLEANUP_OPTION] ?: "七天"
          return collector.emit(value = keyValue)
        }
}
