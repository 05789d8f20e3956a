/*
 * Turns each upstream Preferences snapshot into the stored chat cleanup mode, emitting "FIXED"
 * when the key is unset.
 */
package com.drateto.chat

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class AppPreferencesChatCleanupModeFlow(
    private val upstream: Flow<Preferences>,
) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        // Every call to collect starts a new upstream collection and emits one value per snapshot.
        upstream.collect(FlowCollector { value ->
          return@FlowCollector collector.emit(value[AppPreferences.PREF_CHAT_CLEANUP_MODE] ?:
              "FIXED")
        })
    }
}
