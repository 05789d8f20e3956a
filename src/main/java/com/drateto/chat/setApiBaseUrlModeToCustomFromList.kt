/*
 * Same single write as setApiBaseUrlModeToCustom: stores API base URL mode 1.
 */
package com.drateto.chat

suspend fun setApiBaseUrlModeToCustomFromList(preferences: AppPreferences) {
    preferences.setApiBaseUrlMode(1)
}
