/*
 * Removes every per-contact memory cache and sending history entry, matched by key name prefix,
 * and also removes the memory sync flag.
 */
package com.drateto.chat

import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.booleanPreferencesKey

internal suspend fun clearAllMemoryCache(preferences: MutablePreferences) {
    // Matching keys of any type are collected into a list before any are removed. For example,
    // contact_cache_42 matches and is removed.
    val keysToRemove = preferences.asMap().keys.filter { key ->
        key.name.startsWith("contact_cache_") ||
            key.name.startsWith("pending_history_") ||
            key.name.startsWith("pending_date_") ||
            key.name.startsWith("reply_count_") ||
            key.name.startsWith("last_memory_update_time_") ||
            key.name.startsWith("last_sending_history_") ||
            key.name.startsWith("sending_history_")
    }
    keysToRemove.forEach { preferences.remove(it) }
    // The sync flag is removed rather than set to false, so it reads as absent afterward.
    preferences.remove(booleanPreferencesKey("pref_needs_memory_sync"))
}
