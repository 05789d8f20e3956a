/*
 * Deletes the sending history string stored under the caller-supplied key.
 */
package com.drateto.chat

import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.Preferences

internal suspend fun clearSendingHistory(
    preferences: MutablePreferences,
    key: Preferences.Key<String>,
) {
    preferences.remove(key)
}
