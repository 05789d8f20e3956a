/*
 * Wraps showSnackbar, suspending until the snackbar is dismissed or acted on.
 */
package com.drateto.chat

import androidx.compose.material3.SnackbarHostState

private suspend fun showSettingsSnackbar(snackbarHostState: SnackbarHostState, message: String) {
    snackbarHostState.showSnackbar(message)
}
