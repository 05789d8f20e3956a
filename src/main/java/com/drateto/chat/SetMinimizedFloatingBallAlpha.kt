/*
 * Stores the minimized floating ball alpha unchanged, with no normalization unlike width and
 * height, either inside a preferences edit or through AppPreferences.
 */
package com.drateto.chat

import androidx.datastore.preferences.core.MutablePreferences

suspend fun MutablePreferences.setMinimizedFloatingBallAlpha(alpha: Float) {
    set(AppPreferences.PREF_MINIMIZED_FLOATING_BALL_ALPHA, alpha)
}

suspend fun setMinimizedFloatingBallAlpha(
    appPreferences: AppPreferences,
    alpha: Float
) {
    appPreferences.setMinimizedFloatingBallAlpha(alpha)
}
