/*
 * Same single write as setApiBaseUrlModeToDefault: stores API base URL mode 0.
 */
package com.drateto.chat

suspend fun setApiBaseUrlModeToDefaultFromList(preferences: AppPreferences) {
    preferences.setApiBaseUrlMode(0)
}
