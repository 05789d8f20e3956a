/*
 * Presents a Preferences flow as a flow of the string under key, with ContactRelationCollector
 * supplying the fallback.
 */
package com.drateto.chat

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ContactRelationFlow(
  private val flow: Flow<Preferences>,
  private val key: Preferences.Key<String>
) : Flow<String> {
  override suspend fun collect(collector: FlowCollector<String>) {
    // Each collect call subscribes to the upstream flow again, and each snapshot it emits reaches
    // the caller as one string.
    flow.collect(ContactRelationCollector(collector, key))
  }
}
