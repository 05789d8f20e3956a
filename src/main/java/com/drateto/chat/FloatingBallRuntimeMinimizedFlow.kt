/*
 * Adapts a preferences flow into a Boolean flow; each collect wraps the caller's collector in a
 * new FloatingBallRuntimeMinimizedCollector before collecting upstream.
 */
package com.drateto.chat

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class FloatingBallRuntimeMinimizedFlow(
    private val upstream: Flow<Preferences>
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        upstream.collect(FloatingBallRuntimeMinimizedCollector(collector))
    }
}
