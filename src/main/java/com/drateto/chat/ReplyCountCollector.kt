/*
 * Forwards the Int stored under key from each Preferences snapshot, and emits 0 instead when the
 * key is absent, so a count never comes through as null.
 */
package com.drateto.chat

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.FlowCollector

class ReplyCountCollector(
  private val collector: FlowCollector<Int>,
  private val key: Preferences.Key<Int>
) : FlowCollector<Preferences> {
  override suspend fun emit(value: Preferences) {
    collector.emit(value[key] ?: 0)
  }
}
