/*
 * Uses up one remaining use, treating a missing count as 10 and never going below zero.
 */
package com.drateto.chat

import androidx.datastore.preferences.core.MutablePreferences

internal suspend fun decrementRemainingUses(preferences: MutablePreferences) {
    val remaining = preferences[AppPreferences.PREF_REMAINING_USES] ?: 10
    if (remaining > 0) {
        preferences[AppPreferences.PREF_REMAINING_USES] = remaining - 1
    }
}
