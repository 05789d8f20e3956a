/*
 * Records a pending memory task id in the set of all pending ids and also as the single latest id.
 */
package com.drateto.chat

import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.Preferences

internal suspend fun addPendingMemoryTaskId(
    preferences: MutablePreferences,
    setKey: Preferences.Key<Set<String>>,
    taskId: String,
    singleKey: Preferences.Key<String>,
) {
    // A missing set counts as empty. Re-adding an existing id leaves the set unchanged but still
    // overwrites the single key.
    val current = preferences[setKey].orEmpty()
    preferences[setKey] = current + taskId
    preferences[singleKey] = taskId
}
