/*
 * Reads the floating ball display mode from each preferences snapshot and emits the value returned
 * by normalizeFloatingBallDisplayModeValue.
 */
package com.drateto.chat

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class FloatingBallDisplayModeCollector<T>(
    private val downstream: FlowCollector<String>
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        downstream.emit(
            normalizeFloatingBallDisplayModeValue(
                (value as Preferences)[AppPreferences.PREF_FLOATING_BALL_DISPLAY_MODE] ?: "ball"
            )
        )
    }
}
