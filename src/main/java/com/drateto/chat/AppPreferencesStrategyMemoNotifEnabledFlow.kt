/*
 * Maps each upstream Preferences snapshot to the strategy memo notification flag, reading an
 * absent key as disabled.
 */
package com.drateto.chat

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class AppPreferencesStrategyMemoNotifEnabledFlow(
    private val upstream: Flow<Preferences>,
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        // Suspension in the downstream collector delays reading the next upstream snapshot.
        upstream.collect(FlowCollector { value ->
          return@FlowCollector collector.emit(value[AppPreferences.PREF_STRATEGY_MEMO_NOTIF_ENABLED] ?:
              false)
        })
    }
}
