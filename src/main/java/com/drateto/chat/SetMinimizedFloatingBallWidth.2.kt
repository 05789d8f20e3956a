package com.drateto.chat

/**
 * Suspends for the write; width reaches preferences exactly as passed here.
 */
suspend fun setMinimizedFloatingBallWidth(
    appPreferences: AppPreferences,
    width: Float
) {
    appPreferences.setMinimizedFloatingBallWidth(width)
}
