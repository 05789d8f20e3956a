/*
 * Stores the floating ball enabled flag in the given mutable preferences.
 */
package com.drateto.chat

import androidx.datastore.preferences.core.MutablePreferences

suspend fun writeFloatingBallEnabled(preferences: MutablePreferences, enabled: Boolean) {
    preferences[AppPreferences.PREF_FLOATING_BALL_ENABLED] = enabled
}
