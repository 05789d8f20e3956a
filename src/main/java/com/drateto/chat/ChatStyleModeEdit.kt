/*
 * Returns an edit lambda that writes the chat style mode string.
 */
package com.drateto.chat

import androidx.datastore.preferences.core.MutablePreferences

fun chatStyleModeEdit(mode: String): suspend (MutablePreferences) -> Unit = { preferences ->
    preferences[AppPreferences.PREF_CHAT_STYLE_MODE] = mode
}
