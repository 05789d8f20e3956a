/*
 * Stores the home history JSON string as given, without parsing it.
 */
package com.drateto.chat

import androidx.datastore.preferences.core.MutablePreferences

suspend fun writeHomeHistoryJson(preferences: MutablePreferences, json: String) {
    preferences[AppPreferences.PREF_HOME_HISTORY_JSON] = json
}
