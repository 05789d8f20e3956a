/*
 * Maps each emitted preferences snapshot to the string stored under one key, and forwards an empty
 * string when the key is absent.
 */
package com.drateto.chat

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

internal class SendingHistoryCollector<T>(
    private val collector: FlowCollector<String>,
    private val key: Preferences.Key<String>
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        // Every upstream value must be Preferences, or this cast throws.
        val preferences = value as Preferences
        collector.emit(preferences[key] ?: "")
    }
}
