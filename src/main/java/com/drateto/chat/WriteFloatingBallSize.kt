/*
 * Stores the given floating ball size unchanged in the mutable preferences.
 */
package com.drateto.chat

import androidx.datastore.preferences.core.MutablePreferences

suspend fun writeFloatingBallSize(preferences: MutablePreferences, size: Float) {
    preferences[AppPreferences.PREF_FLOATING_BALL_SIZE] = size
}
