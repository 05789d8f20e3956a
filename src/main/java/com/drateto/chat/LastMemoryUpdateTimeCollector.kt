/*
 * Forwards the Long stored under key from each Preferences snapshot, and emits 0L instead when the
 * key has never been written.
 */
package com.drateto.chat

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.FlowCollector

class LastMemoryUpdateTimeCollector(
  private val collector: FlowCollector<Long>,
  private val key: Preferences.Key<Long>
) : FlowCollector<Preferences> {
  override suspend fun emit(value: Preferences) {
    collector.emit(value[key] ?: 0L)
  }
}
