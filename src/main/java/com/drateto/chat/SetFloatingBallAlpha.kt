/*
 * Passes the floating ball alpha unchanged to AppPreferences, suspending until that call returns.
 */
package com.drateto.chat

suspend fun setFloatingBallAlpha(
    appPreferences: AppPreferences,
    alpha: Float
) {
    appPreferences.setFloatingBallAlpha(alpha)
}
