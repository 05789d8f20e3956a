/*
 * Turns VIP on and sets its expiry time in epoch milliseconds.
 */
package com.drateto.chat

import androidx.datastore.preferences.core.MutablePreferences

internal suspend fun activateVip(preferences: MutablePreferences, durationDays: Int) {
    preferences[AppPreferences.PREF_IS_VIP] = true
    // For example, 30 days adds 2,592,000,000 ms. The final 1000L makes the product a Long.
    preferences[AppPreferences.PREF_VIP_EXPIRE_TIME] = System.currentTimeMillis() + (durationDays * 24 * 60 * 60 * 1000L)
}
