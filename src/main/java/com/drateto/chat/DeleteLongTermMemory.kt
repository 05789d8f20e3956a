/*
 * Deletes one long-term memory on the IO dispatcher, then updates the UI through a toast, a
 * refresh counter and a callback. If that memory was the contact's last one, the contact's cached
 * preferences are cleared as well.
 */
package com.drateto.chat

import android.content.Context

import androidx.compose.runtime.MutableState

import com.drateto.chat.db.DatabaseHelper
import com.drateto.chat.db.DbContact

import kotlinx.coroutines.withContext
import kotlinx.coroutines.Dispatchers

suspend fun deleteLongTermMemory(
    context: Context,
    memoryId: String,
    currentContact: MutableState<DbContact>,
    appPreferences: AppPreferences,
    toastMessage: MutableState<String>,
    refreshTrigger: MutableState<Int>,
    onContactUpdated: () -> Unit
) {
    // Name and task id are read from the in-memory contact before deleting, and clearContactCache
    // receives them.
    val contactId = currentContact.value.contactId
    val contactName = currentContact.value.name
    val memoryTaskId = currentContact.value.memoryTaskId

    withContext(Dispatchers.IO) {
        deleteMemoryInBackground(context, memoryId, contactId, currentContact)
    }

    // The memories are queried again after the delete, so an empty list means the last memory was
    // just removed.
    val remainingMemories = DatabaseHelper.getInstance(context).getMemoriesForContact(contactId)
    if (remainingMemories.isEmpty()) {
        appPreferences.clearContactCache(contactName, memoryTaskId)
    }

    toastMessage.value = "已删除一条长期记忆 🗑️"
    refreshTrigger.value++
    onContactUpdated()
}
