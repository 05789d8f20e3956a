/*
 * Adds one to an integer preference inside a DataStore edit.
 */
package com.drateto.chat

import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.Preferences

internal fun incrementReplyCount(preferences: MutablePreferences, key: Preferences.Key<Int>) {
    // A missing key counts as zero, so the first call stores 1.
    val current = preferences[key] ?: 0
    preferences[key] = current + 1
}
