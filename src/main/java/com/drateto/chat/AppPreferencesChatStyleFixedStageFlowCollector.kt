package com.drateto.chat

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class AppPreferencesChatStyleFixedStageFlowCollector(
    private val collector: FlowCollector<String>,
) : FlowCollector<Preferences> {
    /**
     * Forwards the fixed-stage value. A missing key becomes the same default literal used by
     * AppPreferencesChatStyleFixedStageFlow.
     */
    override suspend fun emit(value: Preferences) {
          val keyValue = value[AppPreferences.PREF_CHAT_STYLE_FIXED_STAGE] ?: "接触期"
          return collector.emit(value = keyValue)
        }
}
