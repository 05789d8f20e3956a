/*
 * Returns an edit lambda that saves the custom API base URL exactly as given.
 */
package com.drateto.chat

import androidx.datastore.preferences.core.MutablePreferences

fun customApiBaseUrlEdit(url: String): suspend (MutablePreferences) -> Unit = { preferences ->
    preferences[AppPreferences.PREF_CUSTOM_API_BASE_URL] = url
}
