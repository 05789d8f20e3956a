package com.drateto.chat

import android.content.Context

private class AutoCleanRunner(
    private val context: Context,
    private val preferences: AppPreferences,
) {

    /**
     * Suspends until performAutoClean finishes, so call it from a coroutine.
     */
    suspend fun run() {
        performAutoClean(context, preferences)
    }
}
