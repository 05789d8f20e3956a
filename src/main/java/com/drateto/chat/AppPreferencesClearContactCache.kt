/*
 * Clears one contact's cached memory, update time, reply count, pending history and last sending
 * history, all passed in as keys by the caller.
 */
package com.drateto.chat

import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.stringPreferencesKey

internal suspend fun clearContactCache(
    preferences: MutablePreferences,
    contactCacheKey: Preferences.Key<String>,
    lastUpdateKey: Preferences.Key<Long>,
    replyCountKey: Preferences.Key<Int>,
    pendingKey: Preferences.Key<String>,
    pendingDateKey: Preferences.Key<String>,
    lastSendingKey: Preferences.Key<String>,
    taskId: String?,
) {
    preferences.remove(contactCacheKey)
    preferences.remove(lastUpdateKey)
    preferences.remove(replyCountKey)
    preferences.remove(pendingKey)
    preferences.remove(pendingDateKey)
    preferences.remove(lastSendingKey)
    // Task-scoped keys are built from taskId, and a null or blank id skips them. For taskId abc,
    // sending_history_abc and last_sending_history_abc are removed.
    if (!taskId.isNullOrBlank()) {
        preferences.remove(stringPreferencesKey("sending_history_$taskId"))
        preferences.remove(stringPreferencesKey("last_sending_history_$taskId"))
    }
}
