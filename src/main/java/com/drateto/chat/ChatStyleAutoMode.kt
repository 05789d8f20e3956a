package com.drateto.chat

/** Saves the "AUTO" chat style mode in the app preferences. */
suspend fun chatStyleAutoMode(appPreferences: AppPreferences) {
    // Mode is saved as the literal string "AUTO"; changing its spelling changes the stored value.
    appPreferences.setChatStyleMode("AUTO")
}
