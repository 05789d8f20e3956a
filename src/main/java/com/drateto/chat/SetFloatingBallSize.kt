/*
 * Passes the floating ball size unchanged to AppPreferences, suspending until that call returns.
 */
package com.drateto.chat

suspend fun setFloatingBallSize(
    appPreferences: AppPreferences,
    size: Float
) {
    appPreferences.setFloatingBallSize(size)
}
