/*
 * Stores API base URL mode 1, as applyFullApiBaseUrl also does.
 */
package com.drateto.chat

suspend fun setApiBaseUrlModeToCustom(preferences: AppPreferences) {
    preferences.setApiBaseUrlMode(1)
}
