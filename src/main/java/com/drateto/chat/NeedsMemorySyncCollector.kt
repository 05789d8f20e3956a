/*
 * Emits whether a memory sync is needed by reading the Boolean preference "pref_needs_memory_sync"
 * from each preferences snapshot.
 */
package com.drateto.chat

import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import kotlinx.coroutines.flow.FlowCollector

class NeedsMemorySyncCollector<T>(
    private val downstream: FlowCollector<Boolean>
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        val prefs = value as Preferences
        // The key is rebuilt by name on every emission, and a missing entry yields false. The cast
        // throws when a value is not Preferences.
        downstream.emit(prefs.get(booleanPreferencesKey("pref_needs_memory_sync")) ?: false)
    }
}
