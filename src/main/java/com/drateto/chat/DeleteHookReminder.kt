/*
 * Deletes a hook on the IO dispatcher, then reports it through Compose state.
 */
package com.drateto.chat

import android.content.Context

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.withContext
import kotlinx.coroutines.Dispatchers

internal suspend fun deleteHookReminder(
    context: Context,
    hookId: String,
    toastMessage: MutableState<String>,
    refreshTrigger: MutableState<Int>
) {
    withContext(Dispatchers.IO) {
        deleteHookInBackground(context, hookId)
    }

    // These state writes run only after withContext returns, back on the caller's dispatcher.
    toastMessage.value = "已删除互动提醒 🗑️"
    refreshTrigger.value++
}
