/*
 * Stores the access token with its leading and trailing whitespace removed.
 */
package com.drateto.chat

import androidx.datastore.preferences.core.MutablePreferences

internal fun setAccessToken(preferences: MutablePreferences, token: String) {
    preferences[AppPreferences.PREF_ACCESS_TOKEN] = token.trim()
}
