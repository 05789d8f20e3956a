/*
 * Turns a preferences flow into a string flow: each collection goes upstream through a
 * SendingHistoryCollector, so each snapshot yields the key's value or an empty string.
 */
package com.drateto.chat

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class SendingHistoryFlow(
    private val flow: Flow<Preferences>,
    private val key: Preferences.Key<String>
) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        flow.collect(SendingHistoryCollector(collector, key))
    }
}
