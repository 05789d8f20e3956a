package com.drateto.chat

import android.content.Context
import androidx.compose.runtime.MutableState

// Hides the confirmation dialog, then clears the app cache and restarts
internal suspend fun restartAfterClearingCache(
    context: Context,
    appPreferences: AppPreferences,
    showClearCacheDialog: MutableState<Boolean>
) {
    // The dialog flag is reset before clearing starts, so it stays reset even if clearing throws.
    showClearCacheDialog.value = false
    clearAppCacheAndRestart(context, appPreferences)
}
