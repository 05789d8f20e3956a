/*
 * Maps every Preferences snapshot from upstream to the chat style fixed-stage string, falling back
 * to a constant default when the key is missing.
 */
package com.drateto.chat

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class AppPreferencesChatStyleFixedStageFlow(
    private val upstream: Flow<Preferences>,
) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        // Exceptions thrown by the downstream collector propagate out through upstream.collect.
        upstream.collect(FlowCollector { value ->
          return@FlowCollector collector.emit(value[AppPreferences.PREF_CHAT_STYLE_FIXED_STAGE] ?:
              "接触期")
        })
    }
}
