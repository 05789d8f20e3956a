/*
 * Drops a task id from a stored set of ids and keeps a separate single-id preference in step with
 * what remains.
 */
package com.drateto.chat

import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.Preferences

internal fun removePendingMemoryTaskId(
    preferences: MutablePreferences,
    setKey: Preferences.Key<Set<String>>,
    taskId: String,
    singleKey: Preferences.Key<String>
) {
    // A missing set is read as empty, and removing an id that is not present leaves the set as it
    // was.
    val updated = preferences[setKey].orEmpty() - taskId
    preferences[setKey] = updated
    if (updated.isEmpty()) {
        preferences.remove(singleKey)
    } else {
        // Removing b from {a, b} stores {a} and sets the single key to a.
        preferences[singleKey] = updated.first()
    }
}
