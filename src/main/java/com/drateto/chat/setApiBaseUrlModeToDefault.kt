/*
 * Stores API base URL mode 0; no URL lists are touched.
 */
package com.drateto.chat

suspend fun setApiBaseUrlModeToDefault(preferences: AppPreferences) {
    preferences.setApiBaseUrlMode(0)
}
