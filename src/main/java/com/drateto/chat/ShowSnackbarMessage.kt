/*
 * Shows a message in the snackbar, suspending until it is dismissed.
 */
package com.drateto.chat

import androidx.compose.material3.SnackbarHostState

internal suspend fun showSnackbarMessage(snackbarHostState: SnackbarHostState, message: String) {
    snackbarHostState.showSnackbar(message)
}
