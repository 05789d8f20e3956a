/*
 * Logs the user out and reports the outcome: any exception from logout is caught, the dialog flag
 * is cleared either way, then a snackbar message follows.
 */
package com.drateto.chat

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState

internal suspend fun logoutAndNotify(
    accountSessionManager: AccountSessionManager,
    snackbarHostState: SnackbarHostState,
    showLogoutDialog: MutableState<Boolean>,
) {
    runCatching {
        accountSessionManager.logout()
    }.onSuccess {
        // Cleared before the snackbar, because showSnackbar suspends until it is dismissed.
        showLogoutDialog.value = false
        snackbarHostState.showSnackbar("已退出登录")
    }.onFailure {
        showLogoutDialog.value = false
        snackbarHostState.showSnackbar("已退出登录，游客权益稍后刷新")
    }
}
