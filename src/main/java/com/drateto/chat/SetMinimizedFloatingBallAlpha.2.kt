package com.drateto.chat

/**
 * Minimized alpha is stored as given; callers must supply in-range values.
 */
suspend fun setMinimizedFloatingBallAlpha(
    appPreferences: AppPreferences,
    alpha: Float
) {
    appPreferences.setMinimizedFloatingBallAlpha(alpha)
}
