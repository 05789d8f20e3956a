package com.drateto.chat

import androidx.datastore.preferences.core.MutablePreferences

/**
 * The flag is written directly under PREF_REPLACE_PUNCTUATION_WITH_SPACE, with no conversion.
 */
suspend fun MutablePreferences.setReplacePunctuationWithSpace(enabled: Boolean) {
    set(AppPreferences.PREF_REPLACE_PUNCTUATION_WITH_SPACE, enabled)
}
