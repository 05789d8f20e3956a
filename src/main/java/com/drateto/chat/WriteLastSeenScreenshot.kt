/*
 * Stores the screenshot URI and its time in milliseconds, updating both keys in one call.
 */
package com.drateto.chat

import androidx.datastore.preferences.core.MutablePreferences

suspend fun writeLastSeenScreenshot(preferences: MutablePreferences, uri: String, timeMs: Long) {
    preferences[AppPreferences.PREF_LAST_SEEN_SCREENSHOT_URI] = uri
    preferences[AppPreferences.PREF_LAST_SEEN_SCREENSHOT_TIME] = timeMs
}
