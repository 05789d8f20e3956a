/*
 * Handles the confirm action of the clear-cache dialog by hiding the dialog, then handing off to
 * clearAppCacheAndRestart.
 */
package com.drateto.chat

import android.content.Context
import androidx.compose.runtime.MutableState

internal suspend fun confirmClearCache(
    context: Context,
    appPreferences: AppPreferences,
    showClearCacheDialog: MutableState<Boolean>
) {
    // The dialog state is reset before the suspending call, so it is hidden before any cache
    // clearing starts.
    showClearCacheDialog.value = false
    clearAppCacheAndRestart(context, appPreferences)
}
