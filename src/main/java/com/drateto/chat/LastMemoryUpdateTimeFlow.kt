/*
 * Presents a Preferences flow as a flow of the Long under key, with LastMemoryUpdateTimeCollector
 * doing the mapping.
 */
package com.drateto.chat

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class LastMemoryUpdateTimeFlow(
  private val flow: Flow<Preferences>,
  private val key: Preferences.Key<Long>
) : Flow<Long> {
  override suspend fun collect(collector: FlowCollector<Long>) {
    // Each collect call subscribes to the upstream flow again, and each snapshot it emits reaches
    // the caller as one Long.
    flow.collect(LastMemoryUpdateTimeCollector(collector, key))
  }
}
