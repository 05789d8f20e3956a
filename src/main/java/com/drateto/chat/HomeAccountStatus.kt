/*
 * Two-state account status, guest or logged in, read by HomeAccountUiState.
 */
package com.drateto.chat

enum class HomeAccountStatus {
    Guest,
    LoggedIn,
}
