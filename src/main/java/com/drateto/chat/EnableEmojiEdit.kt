/*
 * Returns a DataStore-style edit block that sets the emoji enabled flag when run.
 */
package com.drateto.chat

import androidx.datastore.preferences.core.MutablePreferences

fun enableEmojiEdit(enabled: Boolean): suspend (MutablePreferences) -> Unit = { preferences ->
    preferences[AppPreferences.PREF_ENABLE_EMOJI] = enabled
}
