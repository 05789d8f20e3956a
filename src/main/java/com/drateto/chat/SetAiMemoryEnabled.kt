/*
 * Saves whether AI memory is on as a boolean in the given edit.
 */
package com.drateto.chat

import androidx.datastore.preferences.core.MutablePreferences

internal fun setAiMemoryEnabled(preferences: MutablePreferences, enabled: Boolean) {
    preferences[AppPreferences.PREF_AI_MEMORY_ENABLED] = enabled
}
