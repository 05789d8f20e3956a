/*
 * Stores a history string under a caller-supplied String key within an open preferences edit.
 */
package com.drateto.chat

import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.Preferences

internal suspend fun MutablePreferences.setPendingHistory(key: Preferences.Key<String>, history: String) {
    set(key, history)
}
