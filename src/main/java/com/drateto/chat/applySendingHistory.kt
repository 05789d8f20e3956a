/*
 * Stores a history string under whichever key the caller passes, replacing any earlier value
 * there.
 */
package com.drateto.chat

import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.Preferences

internal fun MutablePreferences.applySendingHistory(key: Preferences.Key<String>, history: String) {
    this[key] = history
}
