package com.drateto.chat

/** Settings: "Omit Period" — saved in the app preferences. */
suspend fun chatPreferencesOmitPeriod(appPreferences: AppPreferences, enabled: Boolean) {
    // Only persists the flag; this function touches no on-screen state.
    appPreferences.setOmitPeriod(enabled)
}
