/*
 * Suspending wrapper that stores the floating ball display mode in preferences.
 */
package com.drateto.chat

internal suspend fun saveFloatingBallDisplayMode(
    appPreferences: AppPreferences,
    mode: String,
) {
    appPreferences.setFloatingBallDisplayMode(mode)
}
