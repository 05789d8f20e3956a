package com.drateto.chat

import androidx.datastore.preferences.core.MutablePreferences

/**
 * Width goes through normalizeMinimizedFloatingBallWidth before storing, so the raw argument is
 * never written.
 */
suspend fun MutablePreferences.setMinimizedFloatingBallWidth(width: Float) {
    set(AppPreferences.PREF_MINIMIZED_FLOATING_BALL_WIDTH, normalizeMinimizedFloatingBallWidth(width))
}
