/*
 * Emits the flag for being minimized on the left from each preferences snapshot, and falls back to
 * false when the key is unset.
 */
package com.drateto.chat

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class FloatingBallRuntimeMinimizedOnLeftCollector<T>(
    private val downstream: FlowCollector<Boolean>
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        // Values must be Preferences, or the cast throws.
        downstream.emit((value as Preferences)[AppPreferences.PREF_FLOATING_BALL_RUNTIME_MINIMIZED_ON_LEFT] ?: false)
    }
}
