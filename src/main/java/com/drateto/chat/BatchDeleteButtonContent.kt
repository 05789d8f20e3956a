package com.drateto.chat

import android.content.Context
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import com.drateto.chat.db.DatabaseHelper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Button content for the batch delete confirmation. A click deletes every selected contact, then
 * clears the selection, leaves management mode and closes the dialog.
 */
private class BatchDeleteButtonContent(
    private val selectedContactIds: MutableState<Set<String>>,
    private val coroutineScope: CoroutineScope,
    private val context: Context,
    private val appPreferences: AppPreferences,
    private val managementMode: MutableState<Boolean>,
    private val showBatchDeleteDialog: MutableState<Boolean>,
    private val refreshTrigger: MutableState<Int>
) : Function2<Composer, Int, Unit> {
    override fun invoke(composer: Composer, changed: Int) {
        sourceInformation(composer, "C754@32045L1570,753@31999L1756:ContactsFragment.kt#b8acbt")
        // If no inputs changed and the composer allows skipping, the previous output is kept and
        // nothing below runs.
        if ((changed and 3) == 2 && composer.skipping) {
            composer.skipToGroupEnd()
            return
        }
        if (isTraceInProgress()) {
            traceEventStart(510869542, changed, -1, "com.drateto.chat.ContactsScreen.<anonymous>.<anonymous> (ContactsFragment.kt:753)")
        }
        composer.startReplaceGroup(2123881124)
        sourceInformation(composer, "CC(remember):ContactsFragment.kt#9igjgp")
        // The click handler is rebuilt only when one of these inputs changed. Otherwise the
        // remembered handler is reused across recompositions.
        val invalid = composer.changed(this@BatchDeleteButtonContent.selectedContactIds)
            .or(composer.changedInstance(this@BatchDeleteButtonContent.coroutineScope)) or
            composer.changedInstance(this@BatchDeleteButtonContent.context) or
            composer.changedInstance(this@BatchDeleteButtonContent.appPreferences) or
            composer.changed(this@BatchDeleteButtonContent.managementMode) or
            composer.changed(this@BatchDeleteButtonContent.showBatchDeleteDialog)
        var rememberedValue = composer.rememberedValue()
        if (invalid || rememberedValue == Composer.Empty) {
            // The selection is copied into a list at click time, so later changes to
            // selectedContactIds do not alter the batch being deleted.
            rememberedValue = {
                val list = selectedContactIds.value.toList()

                coroutineScope.launch {
                    // Delete each selected contact together with its notifications, cache and history
                    withContext(Dispatchers.IO) {
                        val dbHelper = DatabaseHelper.getInstance(context)
                        // Contacts are loaded once, before any deletion, so each id's name and
                        // memory task id can still be looked up.
                        val contacts = dbHelper.getAllContacts()

                        list.forEach { contactId ->
                            val contact = contacts.find { it.contactId == contactId }
                            val contactName = contact?.name
                            val memoryTaskId = contact?.memoryTaskId
                            NotificationHelper.cancelNotificationsForContact(context, contactId)
                            dbHelper.deleteContact(contactId)
                            // An id with no matching contact or a blank name is still deleted and
                            // its notifications cancelled. Cache and history are skipped because
                            // they are keyed by name.
                            if (!contactName.isNullOrBlank()) {
                                appPreferences.clearContactCache(contactName, memoryTaskId)
                                HomeHistoryStore.deleteRecordsForContact(appPreferences, contactName)
                            }
                        }
                    }

                    // These updates run only after the whole IO block has finished every deletion.
                    ContactDataNotifier.notifyChanged()
                    selectedContactIds.value = emptySet()
                    managementMode.value = false
                    showBatchDeleteDialog.value = false

                    val currentTrigger = refreshTrigger.value
                    // Incrementing the counter, for example from 3 to 4, signals observers to
                    // reload.
                    refreshTrigger.value = currentTrigger + 1
                }
            }
            composer.updateRememberedValue(rememberedValue)
        }
        val function0 = rememberedValue as () -> Unit
        composer.endReplaceGroup()
        TextButton(
            onClick = function0,
            content = `ComposableSingletons$ContactsFragmentKt`.lambda_6
        )
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
