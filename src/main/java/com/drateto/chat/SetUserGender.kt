/*
 * Saves the chosen gender string by suspending on AppPreferences.setUserGender.
 */
package com.drateto.chat

import kotlinx.coroutines.CoroutineScope

internal suspend fun CoroutineScope.setUserGender(appPreferences: AppPreferences, gender: String) {
    appPreferences.setUserGender(gender)
}
