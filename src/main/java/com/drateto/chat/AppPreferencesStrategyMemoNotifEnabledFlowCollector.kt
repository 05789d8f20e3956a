/*
 * Passes the strategy memo notification flag from each Preferences value downstream, using false
 * for an unset key.
 */
package com.drateto.chat

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class AppPreferencesStrategyMemoNotifEnabledFlowCollector(
    private val collector: FlowCollector<Boolean>,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
          // This default matches the one in AppPreferencesStrategyMemoNotifEnabledFlow.
          val keyValue = value[AppPreferences.PREF_STRATEGY_MEMO_NOTIF_ENABLED] ?: false
          return collector.emit(value = keyValue)
        }
}
