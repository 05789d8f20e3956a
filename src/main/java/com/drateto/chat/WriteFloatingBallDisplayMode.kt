package com.drateto.chat

import androidx.datastore.preferences.core.MutablePreferences

suspend fun writeFloatingBallDisplayMode(preferences: MutablePreferences, mode: String) {
    // The mode goes through normalizeFloatingBallDisplayModeValue first and is never stored as the
    // raw argument.
    preferences[AppPreferences.PREF_FLOATING_BALL_DISPLAY_MODE] = normalizeFloatingBallDisplayModeValue(mode)
    // Changing the display mode also clears the runtime minimized state
    preferences[AppPreferences.PREF_FLOATING_BALL_RUNTIME_MINIMIZED] = false
    preferences[AppPreferences.PREF_FLOATING_BALL_RUNTIME_MINIMIZED_ON_LEFT] = false
}
