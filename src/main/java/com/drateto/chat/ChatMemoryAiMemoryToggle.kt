/*
 * Forwards the AI memory on/off choice straight to the app preferences.
 */
package com.drateto.chat

suspend fun chatMemoryAiMemoryToggle(appPreferences: AppPreferences, enabled: Boolean) {
    appPreferences.setAiMemoryEnabled(enabled)
}
