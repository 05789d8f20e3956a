/*
 * Stores the VIP flag value passed in by the caller.
 */
package com.drateto.chat

import androidx.datastore.preferences.core.MutablePreferences

suspend fun writeIsVip(preferences: MutablePreferences, isVip: Boolean) {
    preferences[AppPreferences.PREF_IS_VIP] = isVip
}
