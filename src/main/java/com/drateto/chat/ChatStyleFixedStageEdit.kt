/*
 * Returns an edit lambda that stores the fixed chat style stage string when invoked.
 */
package com.drateto.chat

import androidx.datastore.preferences.core.MutablePreferences

fun chatStyleFixedStageEdit(stage: String): suspend (MutablePreferences) -> Unit = { preferences ->
    preferences[AppPreferences.PREF_CHAT_STYLE_FIXED_STAGE] = stage
}
