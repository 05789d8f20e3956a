/*
 * Overwrites the first launch flag with the value the caller passes.
 */
package com.drateto.chat

import androidx.datastore.preferences.core.MutablePreferences

suspend fun writeIsFirstLaunch(preferences: MutablePreferences, isFirst: Boolean) {
    preferences[AppPreferences.PREF_IS_FIRST_LAUNCH] = isFirst
}
