/*
 * Emits the chat style mode from each upstream Preferences snapshot, or "AUTO" when no value is
 * stored.
 */
package com.drateto.chat

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class AppPreferencesChatStyleModeFlow(
    private val upstream: Flow<Preferences>,
) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        // Repeated identical snapshots produce repeated emissions, because nothing here removes
        // duplicates.
        upstream.collect(FlowCollector { value ->
          return@FlowCollector collector.emit(value[AppPreferences.PREF_CHAT_STYLE_MODE] ?: "AUTO")
        })
    }
}
