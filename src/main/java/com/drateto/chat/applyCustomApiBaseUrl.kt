/*
 * Passes the URL to setCustomApiBaseUrl without changing the mode.
 */
package com.drateto.chat

suspend fun applyCustomApiBaseUrl(preferences: AppPreferences, url: String) {
    preferences.setCustomApiBaseUrl(url)
}
