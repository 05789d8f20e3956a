/*
 * Removes the given URL through removeCustomApiBaseUrl, leaving the mode unchanged.
 */
package com.drateto.chat

suspend fun removeCustomApiBaseUrl(preferences: AppPreferences, url: String) {
    preferences.removeCustomApiBaseUrl(url)
}
