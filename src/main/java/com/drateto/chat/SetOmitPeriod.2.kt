package com.drateto.chat

import kotlinx.coroutines.CoroutineScope

/**
 * Suspends until appPreferences.setOmitPeriod returns; value is forwarded unchanged.
 */
internal suspend fun CoroutineScope.setOmitPeriod(appPreferences: AppPreferences, value: Boolean) {
    appPreferences.setOmitPeriod(value)
}
