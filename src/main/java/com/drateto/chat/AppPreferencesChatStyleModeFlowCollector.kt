/*
 * Forwards the chat style mode from each Preferences value to the wrapped collector, using "AUTO"
 * if the key is absent.
 */
package com.drateto.chat

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class AppPreferencesChatStyleModeFlowCollector(
    private val collector: FlowCollector<String>,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
          // This default matches the one in AppPreferencesChatStyleModeFlow.
          val keyValue = value[AppPreferences.PREF_CHAT_STYLE_MODE] ?: "AUTO"
          return collector.emit(value = keyValue)
        }
}
