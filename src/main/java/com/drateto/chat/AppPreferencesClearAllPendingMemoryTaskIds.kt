/*
 * Drops both the set of pending memory task ids and the single latest id, undoing
 * addPendingMemoryTaskId.
 */
package com.drateto.chat

import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.Preferences

internal suspend fun clearAllPendingMemoryTaskIds(
    preferences: MutablePreferences,
    setKey: Preferences.Key<Set<String>>,
    singleKey: Preferences.Key<String>,
) {
    preferences.remove(setKey)
    preferences.remove(singleKey)
}
