package com.drateto.chat

// Switches the stored API base URL mode back to 0.
internal suspend fun resetApiBaseUrlModeTwo(
    appPreferences: AppPreferences
) {
    // Writes the same value as resetApiBaseUrlModeOne and must run inside a coroutine.
    appPreferences.setApiBaseUrlMode(0)
}
