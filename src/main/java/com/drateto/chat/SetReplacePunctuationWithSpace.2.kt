package com.drateto.chat

import kotlinx.coroutines.CoroutineScope

/**
 * Suspends until appPreferences.setReplacePunctuationWithSpace returns; value is forwarded
 * unchanged.
 */
internal suspend fun CoroutineScope.setReplacePunctuationWithSpace(appPreferences: AppPreferences, value: Boolean) {
    appPreferences.setReplacePunctuationWithSpace(value)
}
