/*
 * Stores the API base URL mode as a raw integer, with no range check.
 */
package com.drateto.chat

import androidx.datastore.preferences.core.MutablePreferences

internal fun setApiBaseUrlMode(preferences: MutablePreferences, mode: Int) {
    preferences[AppPreferences.PREF_API_BASE_URL_MODE] = mode
}
