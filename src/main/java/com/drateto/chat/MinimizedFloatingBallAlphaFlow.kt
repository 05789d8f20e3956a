/*
 * A cold Flow of the minimized floating-ball alpha that, on each collect, collects its preferences
 * source through MinimizedFloatingBallAlphaCollector.
 */
package com.drateto.chat

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class MinimizedFloatingBallAlphaFlow(
    private val source: Flow<Preferences>
) : Flow<Float> {
    override suspend fun collect(collector: FlowCollector<Float>) {
        source.collect(MinimizedFloatingBallAlphaCollector(collector))
    }
}
