/*
 * Logs out through AccountSessionManager, closes the logout dialog whether or not logout throws,
 * and shows a snackbar whose text depends on the outcome.
 */
package com.drateto.chat

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState

internal suspend fun logoutFromHome(
    accountSessionManager: AccountSessionManager,
    snackbarHostState: SnackbarHostState,
    showLogoutDialog: MutableState<Boolean>
) {
    runCatching { accountSessionManager.logout() }
        .onSuccess {
            showLogoutDialog.value = false
            // showSnackbar suspends until the snackbar is dismissed.
            snackbarHostState.showSnackbar("已退出登录")
        }
        .onFailure {
            showLogoutDialog.value = false
            snackbarHostState.showSnackbar("已退出登录，游客权益稍后刷新")
        }
}
