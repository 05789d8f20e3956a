package com.drateto.chat

import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.PreferencesKeys

/**
 * The key is built from the literal name, so readers must use exactly "needs_memory_sync".
 */
internal suspend fun MutablePreferences.setNeedsMemorySync(needed: Boolean) {
    set(PreferencesKeys.booleanKey("needs_memory_sync"), needed)
}
