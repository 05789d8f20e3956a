package com.drateto.chat

/**
 * Suspends, so call it from a coroutine; height is stored unchanged, with no clamping.
 */
suspend fun setMinimizedFloatingBallHeight(
    appPreferences: AppPreferences,
    height: Float
) {
    appPreferences.setMinimizedFloatingBallHeight(height)
}
