/*
 * Forwards the string stored under key from each Preferences snapshot, and emits an empty string
 * instead when the key is missing.
 */
package com.drateto.chat

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.FlowCollector

class PendingHistoryCollector(
  private val collector: FlowCollector<String>,
  private val key: Preferences.Key<String>
) : FlowCollector<Preferences> {
  override suspend fun emit(value: Preferences) {
    collector.emit(value[key].orEmpty())
  }
}
