/*
 * Shows a fixed message in the given snackbar host when run is called.
 */
package com.drateto.chat

import androidx.compose.material3.SnackbarHostState

private class SnackbarMessageShower(
    private val snackbarHostState: SnackbarHostState,
    private val message: String,
) {

    suspend fun run() {
        snackbarHostState.showSnackbar(message = message)
    }
}
