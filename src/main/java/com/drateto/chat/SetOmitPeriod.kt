/*
 * Sets the omit-period flag, either directly inside a preferences edit or, from within a coroutine
 * scope, by delegating to AppPreferences.
 */
package com.drateto.chat

import androidx.datastore.preferences.core.MutablePreferences
import kotlinx.coroutines.CoroutineScope

suspend fun MutablePreferences.setOmitPeriod(omit: Boolean) {
    set(AppPreferences.PREF_OMIT_PERIOD, omit)
}

internal suspend fun CoroutineScope.setOmitPeriod(appPreferences: AppPreferences, value: Boolean) {
    appPreferences.setOmitPeriod(value)
}
