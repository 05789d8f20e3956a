package com.drateto.chat

// Switches the stored API base URL mode back to 0.
internal suspend fun resetApiBaseUrlModeOne(
    appPreferences: AppPreferences
) {
    // Writes the same value as resetApiBaseUrlModeTwo and must run inside a coroutine.
    appPreferences.setApiBaseUrlMode(0)
}
