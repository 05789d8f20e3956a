/*
 * Adds simulated memories and reminders to existing contacts in the database, tells contact
 * listeners that data changed, then shows a confirmation toast.
 */
package com.drateto.chat

import android.content.Context
import android.widget.Toast
import com.drateto.chat.db.DatabaseHelper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun addSimulatedMemories(context: Context) {
    DatabaseHelper.getInstance(context).addSimulatedNewMemoryAndReminderForExistingContacts()
    ContactDataNotifier.notifyChanged()
    // The toast is shown on the main dispatcher because the caller may run this suspend function
    // off the main thread.
    withContext(Dispatchers.Main) {
        Toast.makeText(context, "已成功给现有联系人追加新记忆与提醒 🏷️", Toast.LENGTH_SHORT).show()
    }
}
