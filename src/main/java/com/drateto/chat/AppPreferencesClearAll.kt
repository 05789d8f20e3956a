/*
 * Wipes every stored preference except the API base URL mode and the custom base URL settings.
 */
package com.drateto.chat

import androidx.datastore.preferences.core.MutablePreferences

internal suspend fun clearAll(preferences: MutablePreferences) {
    // 清空时保留 API 地址相关的设置。
    val preservedMode = preferences[AppPreferences.PREF_API_BASE_URL_MODE]
    val preservedCustomBaseUrl = preferences[AppPreferences.PREF_CUSTOM_API_BASE_URL]
    val preservedCustomBaseUrls = preferences[AppPreferences.PREF_CUSTOM_API_BASE_URLS]
    // The kept values must be read before clear(), because clear() drops them from this
    // MutablePreferences.
    preferences.clear()
    // Only keys that existed before are restored. Absent ones stay absent and are not written with
    // defaults.
    if (preservedMode != null) {
        preferences[AppPreferences.PREF_API_BASE_URL_MODE] = preservedMode
    }
    if (preservedCustomBaseUrl != null) {
        preferences[AppPreferences.PREF_CUSTOM_API_BASE_URL] = preservedCustomBaseUrl
    }
    if (preservedCustomBaseUrls != null) {
        preferences[AppPreferences.PREF_CUSTOM_API_BASE_URLS] = preservedCustomBaseUrls
    }
}
