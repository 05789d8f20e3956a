/*
 * Sets mode 1, then both saves and selects the given URL.
 */
package com.drateto.chat

suspend fun applyFullApiBaseUrl(preferences: AppPreferences, fullUrl: String) {
    preferences.setApiBaseUrlMode(1)
    preferences.addCustomApiBaseUrl(fullUrl)
    preferences.setCustomApiBaseUrl(fullUrl)
}
