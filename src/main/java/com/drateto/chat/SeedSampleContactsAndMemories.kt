/*
 * Inserts sample contacts and memories, notifies contact listeners of the change, then shows the
 * added-test-contact toast on the main dispatcher.
 */
package com.drateto.chat

import android.content.Context
import com.drateto.chat.db.DatabaseHelper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun seedSampleContactsAndMemories(context: Context) {
    DatabaseHelper.getInstance(context).insertSampleContactsAndMemories()
    ContactDataNotifier.notifyChanged()
    withContext(Dispatchers.Main) { showAddedTestContactToast(context) }
}
