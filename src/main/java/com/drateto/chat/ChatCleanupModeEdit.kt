/*
 * Returns an edit lambda that writes the given chat cleanup mode string.
 */
package com.drateto.chat

import androidx.datastore.preferences.core.MutablePreferences

fun chatCleanupModeEdit(mode: String): suspend (MutablePreferences) -> Unit = { preferences ->
    preferences[AppPreferences.PREF_CHAT_CLEANUP_MODE] = mode
}
