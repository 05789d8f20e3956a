/*
 * Renders a confirm button. Its click closes the delete dialog and, in a coroutine, removes the
 * selected records from the stored home-history JSON and from the chat database, then leaves
 * management mode.
 */
package com.drateto.chat

import android.content.Context
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import com.drateto.chat.db.DatabaseHelper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
internal fun DeleteConfirmButtonContent(
    showDeleteConfirmDialog: MutableState<Boolean>,
    coroutineScope: CoroutineScope,
    historyJson: State<String>,
    appPreferences: AppPreferences,
    context: Context,
    exitManagementMode: () -> Unit,
    selectedRecordIds: MutableState<Set<Long>>,
    refreshDbTrigger: MutableState<Int>,
    content: @Composable RowScope.() -> Unit,
) {
    // Removes the selected records from the stored history and the database, then leaves management mode
    val handleDeleteConfirmClick: () -> Unit = remember(
        showDeleteConfirmDialog,
        coroutineScope,
        historyJson,
        appPreferences,
        context,
        exitManagementMode,
    ) {
        {
            // Closing the dialog first makes it disappear immediately, before the asynchronous
            // deletion finishes.
            showDeleteConfirmDialog.value = false
            coroutineScope.launch {
                val payloads = HomeHistoryStore.parseRecords(historyJson.value)
                val remainingPayloads = mutableListOf<HomeHistoryRecordPayload>()
                // Keeps the original order. For example, stored ids 1, 2, 3 with {2} selected
                // leave 1, 3. An empty selection rewrites the history unchanged.
                for (payload in payloads) {
                    if (!selectedRecordIds.value.contains(payload.id)) {
                        remainingPayloads.add(payload)
                    }
                }
                val json = HomeHistoryStore.toJson(remainingPayloads)
                appPreferences.setHomeHistoryJson(json)
                // Database deletes run off the main thread, and the coroutine resumes in its
                // original context afterwards.
                withContext(Dispatchers.IO) {
                    val db = DatabaseHelper.getInstance(context)
                    for (recordId in selectedRecordIds.value) {
                        // Each selected record id is used directly as the chat_history row id.
                        db.deleteChatHistory(recordId)
                    }
                }
                // Comes after both deletions, which read the selection before management mode is
                // left.
                exitManagementMode()
                // Incrementing the counter signals observers to reload from the database.
                refreshDbTrigger.value += 1
            }
            Unit
        }
    }
    TextButton(
        onClick = handleDeleteConfirmClick,
        content = content,
    )
}
