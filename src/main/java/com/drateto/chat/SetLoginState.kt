/*
 * Writes the login flag and the whitespace-trimmed account identifier into one open preferences
 * edit.
 */
package com.drateto.chat

import androidx.datastore.preferences.core.MutablePreferences

suspend fun MutablePreferences.setLoginState(loggedIn: Boolean, identifier: String) {
    set(AppPreferences.PREF_IS_LOGGED_IN, loggedIn)
    set(AppPreferences.PREF_ACCOUNT_IDENTIFIER, identifier.trim())
}
