/*
 * Sets the replace-punctuation-with-space flag, either directly inside an open preferences edit
 * or, when called from a coroutine scope, by delegating to AppPreferences.
 */
package com.drateto.chat

import androidx.datastore.preferences.core.MutablePreferences
import kotlinx.coroutines.CoroutineScope

suspend fun MutablePreferences.setReplacePunctuationWithSpace(enabled: Boolean) {
    set(AppPreferences.PREF_REPLACE_PUNCTUATION_WITH_SPACE, enabled)
}

internal suspend fun CoroutineScope.setReplacePunctuationWithSpace(appPreferences: AppPreferences, value: Boolean) {
    appPreferences.setReplacePunctuationWithSpace(value)
}
