/*
 * Writes the default floating ball display state in one edit: ball mode, not minimized, and not on
 * the left.
 */
package com.drateto.chat

import androidx.datastore.preferences.core.MutablePreferences

internal fun resetFloatingBallDisplayDefaults(preferences: MutablePreferences) {
    preferences[AppPreferences.PREF_FLOATING_BALL_DISPLAY_MODE] = "ball"
    preferences[AppPreferences.PREF_FLOATING_BALL_RUNTIME_MINIMIZED] = false
    preferences[AppPreferences.PREF_FLOATING_BALL_RUNTIME_MINIMIZED_ON_LEFT] = false
    // The width of 30, height of 35 and alpha of 0.2 apply only to the minimized form.
    preferences[AppPreferences.PREF_MINIMIZED_FLOATING_BALL_WIDTH] = 30f
    preferences[AppPreferences.PREF_MINIMIZED_FLOATING_BALL_HEIGHT] = 35f
    preferences[AppPreferences.PREF_MINIMIZED_FLOATING_BALL_ALPHA] = 0.2f
}
