/*
 * Suspending wrapper that stores the floating ball size in preferences.
 */
package com.drateto.chat

internal suspend fun saveFloatingBallSize(
    appPreferences: AppPreferences,
    size: Float,
) {
    appPreferences.setFloatingBallSize(size)
}
