/*
 * Signs the user out by delegating to the account session manager.
 */
package com.drateto.chat

internal suspend fun performLogout(accountSessionManager: AccountSessionManager) {
    accountSessionManager.logout()
}
