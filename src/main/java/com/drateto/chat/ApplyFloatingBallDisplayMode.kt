/*
 * Passes the chosen floating ball display mode string unchanged to appPreferences.
 */
package com.drateto.chat

internal suspend fun applyFloatingBallDisplayMode(
    appPreferences: AppPreferences,
    mode: String
) {
    appPreferences.setFloatingBallDisplayMode(mode)
}
