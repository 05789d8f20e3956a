package com.drateto.chat

import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.stringPreferencesKey
import kotlinx.coroutines.flow.FlowCollector

class PendingMemoryTaskIdCollector(
    private val downstream: FlowCollector<String?>
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // The single-id mirror of the pending_memory_task_ids set; null when none is stored.
        downstream.emit(value[stringPreferencesKey("pending_memory_task_id")])
    }
}
