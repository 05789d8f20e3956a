/*
 * Deletes a memory by id and, once its contact has no memories left, stores that contact with
 * memoryTaskId set to null.
 */
package com.drateto.chat

import android.content.Context

import androidx.compose.runtime.MutableState

import com.drateto.chat.db.DatabaseHelper
import com.drateto.chat.db.DbContact

internal fun deleteMemoryInBackground(
    context: Context,
    memoryId: String,
    contactId: String,
    currentContact: MutableState<DbContact>
) {
    val dbHelper = DatabaseHelper.getInstance(context)
    dbHelper.deleteMemory(memoryId)

    val remainingMemories = dbHelper.getMemoriesForContact(contactId)
    // The whole in-memory contact is copied and written, so its other fields also replace the
    // stored ones.
    if (remainingMemories.isEmpty()) {
        // No memories left for this contact: clear its memory task reference
        dbHelper.updateContactProfile(
            currentContact.value.copy(
                memoryTaskId = null
            )
        )
    }
}
