/*
 * Deletes a contact by first removing its notifications and database row on the IO dispatcher.
 * After that it clears its cached preferences and home history records, signals
 * ContactDataNotifier, hides the delete dialog and calls back.
 */
package com.drateto.chat

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun deleteContactAndNotify(
    appPreferences: AppPreferences,
    targetName: String,
    targetTaskId: String,
    onContactDeleted: () -> Unit,
    context: Context,
    targetId: String,
    showDeleteContactDialog: MutableState<Boolean>
) {
    withContext(Dispatchers.IO) {
        deleteContactData(context, targetId)
    }
    appPreferences.clearContactCache(targetName, targetTaskId)
    HomeHistoryStore.deleteRecordsForContact(appPreferences, targetName)
    ContactDataNotifier.notifyChanged()
    showDeleteContactDialog.value = false
    onContactDeleted()
}
