/*
 * Receives Preferences values and passes the interaction reminder notification flag downstream,
 * treating an unset key as enabled (true).
 */
package com.drateto.chat

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class AppPreferencesInteractionReminderNotifEnabledFlowCollector(
    private val collector: FlowCollector<Boolean>,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
          // The screenshot quick analysis and strategy memo flags default to false, but this flag
          // defaults to true.
          val keyValue = value[AppPreferences.PREF_INTERACTION_REMINDER_NOTIF_ENABLED] ?:
              true
          return collector.emit(value = keyValue)
        }
}
