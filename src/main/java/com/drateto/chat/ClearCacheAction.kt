/*
 * Hides the clear-cache dialog first, then clears the app cache and restarts using the given
 * context and preferences.
 */
package com.drateto.chat

import android.content.Context
import androidx.compose.runtime.MutableState

internal suspend fun clearCacheAndRestartFromHome(
    context: Context,
    appPreferences: AppPreferences,
    showClearCacheDialog: MutableState<Boolean>
) {
    showClearCacheDialog.value = false
    clearAppCacheAndRestart(context, appPreferences)
}
