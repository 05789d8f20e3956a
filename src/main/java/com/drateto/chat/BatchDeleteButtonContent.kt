/*
 * Renders a button that deletes every selected contact off the main thread, then resets the screen
 * state. The click copies the selected IDs and deletes them on the IO dispatcher. Only then does
 * it clear the selection, leave management mode, hide the dialog and bump the refresh counter.
 */
package com.drateto.chat

import android.content.Context
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.material3.Text
import com.drateto.chat.db.DatabaseHelper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

private class BatchDeleteButtonContent(
    private val selectedContactIds: MutableState<Set<String>>,
    private val coroutineScope: CoroutineScope,
    private val context: Context,
    private val appPreferences: AppPreferences,
    private val managementMode: MutableState<Boolean>,
    private val showBatchDeleteDialog: MutableState<Boolean>,
    private val refreshTrigger: MutableState<Int>
) {
    @Composable
    operator fun invoke() {
        // Remembered so the same click handler is reused across recompositions while these state
        // holders and dependencies stay the same.
        val onClick: () -> Unit = remember(selectedContactIds, coroutineScope, context, appPreferences, managementMode, showBatchDeleteDialog) {
            {
                // Copied before launching, so later changes to the selection don't alter which
                // contacts are deleted.
                val list = selectedContactIds.value.toList()

                coroutineScope.launch {
                    // Delete each selected contact together with its notifications, cache and history
                    withContext(Dispatchers.IO) {
                        val dbHelper = DatabaseHelper.getInstance(context)
                        val contacts = dbHelper.getAllContacts()

                        list.forEach { contactId ->
                            val contact = contacts.find { it.contactId == contactId }
                            val contactName = contact?.name
                            val memoryTaskId = contact?.memoryTaskId
                            NotificationHelper.cancelNotificationsForContact(context, contactId)
                            dbHelper.deleteContact(contactId)
                            // Cache and history are keyed by name, so a missing or blank name
                            // skips them, though the notifications and the row were already
                            // removed.
                            if (!contactName.isNullOrBlank()) {
                                appPreferences.clearContactCache(contactName, memoryTaskId)
                                HomeHistoryStore.deleteRecordsForContact(appPreferences, contactName)
                            }
                        }
                    }

                    // Runs after withContext returns, back on the scope's own dispatcher, so these
                    // state writes happen only once all deletions are done.
                    ContactDataNotifier.notifyChanged()
                    selectedContactIds.value = emptySet()
                    managementMode.value = false
                    showBatchDeleteDialog.value = false

                    // Incrementing, for example from 3 to 4, gives observers of refreshTrigger a
                    // new value even though nothing else in it changed.
                    val currentTrigger = refreshTrigger.value
                    refreshTrigger.value = currentTrigger + 1
                }
            }
        }
        TextButton(onClick = onClick) { Text("删除") }
    }
}
