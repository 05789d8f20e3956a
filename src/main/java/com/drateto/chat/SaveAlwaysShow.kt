/*
 * Stores whether the floating ball should always show, suspending meanwhile.
 */
package com.drateto.chat

suspend fun saveAlwaysShow(appPreferences: AppPreferences, newState: Boolean) {
    appPreferences.setAlwaysShowFloatingBall(newState)
}
