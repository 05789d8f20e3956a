/*
 * Maps each emitted preferences snapshot to the minimized floating-ball alpha, falling back to
 * 0.20, and forwards that value downstream.
 */
package com.drateto.chat

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

internal class MinimizedFloatingBallAlphaCollector(
    private val collector: FlowCollector<Float>
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        collector.emit(value[AppPreferences.PREF_MINIMIZED_FLOATING_BALL_ALPHA] ?: 0.20f)
    }
}
