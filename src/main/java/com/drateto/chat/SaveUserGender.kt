/*
 * Stores the given gender string through AppPreferences, suspending until the write returns.
 */
package com.drateto.chat

private suspend fun saveUserGender(
    preferences: AppPreferences,
    gender: String
) {
    preferences.setUserGender(gender)
}
