/*
 * Turns each upstream Preferences snapshot into the stored chat cleanup option, emitting a fixed
 * default literal when that key is unset.
 */
package com.drateto.chat

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class AppPreferencesChatCleanupOptionFlow(
    private val upstream: Flow<Preferences>,
) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        // The upstream collection cannot move on to the next snapshot until the downstream emit
        // returns.
        upstream.collect(FlowCollector { value ->
          return@FlowCollector collector.emit(value[AppPreferences.PREF_CHAT_CLEANUP_OPTION] ?:
              "七天")
        })
    }
}
