/*
 * The caller picks the string key, so one edit builder writes any contact's background value.
 */
package com.drateto.chat

import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.Preferences

fun contactBackgroundEdit(
    key: Preferences.Key<String>,
    background: String,
): suspend (MutablePreferences) -> Unit = { preferences ->
    preferences[key] = background
}
