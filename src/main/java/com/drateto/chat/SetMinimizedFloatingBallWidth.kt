/*
 * Saves the minimized floating ball width, either within an open preferences edit or by delegating
 * to AppPreferences.
 */
package com.drateto.chat

import androidx.datastore.preferences.core.MutablePreferences

/**
 * The width is normalized before storing, so readers may get a different value than passed.
 */
suspend fun MutablePreferences.setMinimizedFloatingBallWidth(width: Float) {
    set(AppPreferences.PREF_MINIMIZED_FLOATING_BALL_WIDTH, normalizeMinimizedFloatingBallWidth(width))
}

suspend fun setMinimizedFloatingBallWidth(
    appPreferences: AppPreferences,
    width: Float
) {
    appPreferences.setMinimizedFloatingBallWidth(width)
}
