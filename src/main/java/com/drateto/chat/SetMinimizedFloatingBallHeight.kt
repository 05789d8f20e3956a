/*
 * Saves the minimized floating ball height, either within an open preferences edit or by
 * delegating to AppPreferences.
 */
package com.drateto.chat

import androidx.datastore.preferences.core.MutablePreferences

/**
 * The value goes through normalizeMinimizedFloatingBallHeight first, so the stored height can
 * differ from the argument.
 */
suspend fun MutablePreferences.setMinimizedFloatingBallHeight(height: Float) {
    set(AppPreferences.PREF_MINIMIZED_FLOATING_BALL_HEIGHT, normalizeMinimizedFloatingBallHeight(height))
}

suspend fun setMinimizedFloatingBallHeight(
    appPreferences: AppPreferences,
    height: Float
) {
    appPreferences.setMinimizedFloatingBallHeight(height)
}
