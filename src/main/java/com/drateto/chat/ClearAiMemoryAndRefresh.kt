/*
 * Clears a contact's AI memory, then sets a toast message, bumps the refresh counter and calls
 * back, all only after the clearing finishes.
 */
package com.drateto.chat

import android.content.Context
import androidx.compose.runtime.MutableState
import com.drateto.chat.db.DbContact
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun clearAiMemoryAndRefresh(
    onContactUpdated: () -> Unit,
    context: Context,
    contact: DbContact,
    toastMessage: MutableState<String>,
    refreshTrigger: MutableState<Int>,
) {
    // The blocking database work goes to the IO dispatcher so the caller's thread stays free.
    withContext(Dispatchers.IO) {
        clearAiMemory(context, contact)
    }
    toastMessage.value = "已清空 AI 记忆 🧹"
    // Bumping the trigger makes the detail screen reload its data
    refreshTrigger.value = refreshTrigger.value + 1
    onContactUpdated()
}
