/*
 * Emits the set of pending memory task ids from each preferences snapshot, using the string-set
 * preference "pending_memory_task_ids".
 */
package com.drateto.chat

import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.stringSetPreferencesKey
import kotlinx.coroutines.flow.FlowCollector

class PendingMemoryTaskIdsCollector<T>(
    private val downstream: FlowCollector<Set<String>>
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        val prefs = value as Preferences
        val ids = prefs
            .get(stringSetPreferencesKey("pending_memory_task_ids"))
            ?: emptySet()
        downstream.emit(ids)
    }
}
