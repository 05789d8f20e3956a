/*
 * Writes the runtime minimized flag and its on-left flag together; writeFloatingBallDisplayMode
 * resets both keys to false.
 */
package com.drateto.chat

import androidx.datastore.preferences.core.MutablePreferences

suspend fun writeFloatingBallRuntimeMinimized(preferences: MutablePreferences, minimized: Boolean, onLeft: Boolean) {
    preferences[AppPreferences.PREF_FLOATING_BALL_RUNTIME_MINIMIZED] = minimized
    preferences[AppPreferences.PREF_FLOATING_BALL_RUNTIME_MINIMIZED_ON_LEFT] = onLeft
}
