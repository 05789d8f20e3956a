/*
 * Two account states read by AccountUiState's isLoggedIn and isGuest.
 */
package com.drateto.chat

internal enum class AccountStatus { Guest, LoggedIn }
