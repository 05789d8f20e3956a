/*
 * Adapts a preferences flow into an Int flow by collecting it through a ReplyCountCollector built
 * from the caller's collector and the key.
 */
package com.drateto.chat

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class ReplyCountFlow(
    private val flow: Flow<Preferences>,
    private val key: Preferences.Key<Int>
) : Flow<Int> {
    override suspend fun collect(collector: FlowCollector<Int>) {
        // Nothing is read until collect is called, and each call starts its own upstream
        // collection.
        flow.collect(ReplyCountCollector(collector, key))
    }
}
