/*
 * Flips the always-show setting by storing the opposite of the state's current value.
 */
package com.drateto.chat

import androidx.compose.runtime.State

suspend fun toggleAlwaysShow(appPreferences: AppPreferences, alwaysShowFloatingBall: State<Boolean>) {
    appPreferences.setAlwaysShowFloatingBall(!alwaysShowFloatingBall.value)
}
