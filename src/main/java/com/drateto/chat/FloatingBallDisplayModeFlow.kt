/*
 * Adapts a preferences flow into a display-mode string flow; each collect attaches a new
 * FloatingBallDisplayModeCollector that wraps the caller's collector.
 */
package com.drateto.chat

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class FloatingBallDisplayModeFlow(
    private val upstream: Flow<Preferences>
) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        upstream.collect(FloatingBallDisplayModeCollector(collector))
    }
}
