package com.drateto.chat

import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.booleanPreferencesKey

/**
 * The key is built from the literal name, so readers must use exactly "pref_needs_memory_sync".
 */
internal suspend fun MutablePreferences.setNeedsMemorySync(needed: Boolean) {
    set(booleanPreferencesKey("pref_needs_memory_sync"), needed)
}
