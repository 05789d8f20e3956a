/*
 * Stores whether strategy memo notifications are enabled in a preferences edit.
 */
package com.drateto.chat

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.applyStrategyMemoNotifEnabled(enabled: Boolean) {
    this[AppPreferences.PREF_STRATEGY_MEMO_NOTIF_ENABLED] = enabled
}
