/*
 * Returns an edit lambda that stores the chat cleanup option string when invoked.
 */
package com.drateto.chat

import androidx.datastore.preferences.core.MutablePreferences

fun chatCleanupOptionEdit(option: String): suspend (MutablePreferences) -> Unit = { preferences ->
    preferences[AppPreferences.PREF_CHAT_CLEANUP_OPTION] = option
}
