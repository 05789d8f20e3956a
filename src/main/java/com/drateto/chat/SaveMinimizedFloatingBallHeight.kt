/*
 * Suspending wrapper that stores the minimized floating ball height fraction.
 */
package com.drateto.chat

internal suspend fun saveMinimizedFloatingBallHeight(
    appPreferences: AppPreferences,
    fraction: Float,
) {
    appPreferences.setMinimizedFloatingBallHeight(fraction)
}
