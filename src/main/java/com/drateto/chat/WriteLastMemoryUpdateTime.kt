/*
 * Writes the timestamp under whichever Long key the caller supplies, not a fixed AppPreferences
 * key.
 */
package com.drateto.chat

import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.Preferences

suspend fun writeLastMemoryUpdateTime(preferences: MutablePreferences, key: Preferences.Key<Long>, timestamp: Long) {
    preferences[key] = timestamp
}
