/*
 * Stores the current-user JSON as a raw string, with no parsing or checking here.
 */
package com.drateto.chat

import androidx.datastore.preferences.core.MutablePreferences

fun currentUserJsonEdit(rawJson: String): suspend (MutablePreferences) -> Unit = { preferences ->
    preferences[AppPreferences.PREF_CURRENT_USER_JSON] = rawJson
}
