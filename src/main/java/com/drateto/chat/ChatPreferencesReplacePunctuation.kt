package com.drateto.chat

/** Settings: "Replace comma/period with space" — saved in the app preferences. */
suspend fun chatPreferencesReplacePunctuation(appPreferences: AppPreferences, enabled: Boolean) {
    // Only persists the flag; this function does not rewrite any text itself.
    appPreferences.setReplacePunctuationWithSpace(enabled)
}
