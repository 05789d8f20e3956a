/*
 * Renders the confirm-delete button. Pressing it removes the contact held in the shared state from
 * notifications, the database, preferences and home history, then clears that state and increments
 * the refresh counter.
 */
package com.drateto.chat

import android.content.Context
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import com.drateto.chat.db.DatabaseHelper
import com.drateto.chat.db.DbContact
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
internal fun ContactDeleteButton(
    coroutineScope: CoroutineScope,
    context: Context,
    appPreferences: AppPreferences,
    contactToDelete: MutableState<DbContact?>,
    refreshTrigger: MutableState<Int>
) {
    // The click lambda survives recompositions and is rebuilt only when the scope, context or
    // preferences change. It reads both states when it runs, so it always sees their current
    // values.
    val onDeleteConfirm = remember(coroutineScope, context, appPreferences) {
        {
            deleteSelectedContact(
                coroutineScope = coroutineScope,
                preferences = appPreferences,
                context = context,
                contactToDelete = contactToDelete,
                refreshTrigger = refreshTrigger
            )
        }
    }
    TextButton(onClick = onDeleteConfirm) {
        Text(stringResource(R.string.btn_confirm_delete))
    }
}

private fun deleteSelectedContact(
    coroutineScope: CoroutineScope,
    preferences: AppPreferences,
    context: Context,
    contactToDelete: MutableState<DbContact?>,
    refreshTrigger: MutableState<Int>
) {
    // A contact must be set when the button is pressed, or this throws. It is captured before
    // launching because the coroutine later clears the state.
    val currentContactToDelete = contactToDelete.value!!
    coroutineScope.launch {
        // Notification cancelling and row deletion run on the IO dispatcher. The later steps
        // resume on the scope's dispatcher only after both finish.
        withContext(Dispatchers.IO) {
            NotificationHelper.cancelNotificationsForContact(context, currentContactToDelete.contactId)
            DatabaseHelper.getInstance(context).deleteContact(currentContactToDelete.contactId)
        }
        preferences.clearContactCache(currentContactToDelete.name, currentContactToDelete.memoryTaskId)
        HomeHistoryStore.deleteRecordsForContact(preferences, currentContactToDelete.name)
        ContactDataNotifier.notifyChanged()
        // Clearing the selection and then bumping the counter happen only after every cleanup step
        // has finished.
        contactToDelete.value = null
        refreshTrigger.value = refreshTrigger.value + 1
    }
}
