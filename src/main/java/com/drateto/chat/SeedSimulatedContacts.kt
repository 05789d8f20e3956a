/*
 * Adds simulated memory and reminder data to existing contacts, notifies contact listeners, then
 * confirms with a long toast.
 */
package com.drateto.chat

import android.content.Context
import android.widget.Toast
import com.drateto.chat.db.DatabaseHelper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun seedSimulatedContacts(context: Context) {
    DatabaseHelper.getInstance(context)
        .addSimulatedNewMemoryAndReminderForExistingContacts()
    // The notification follows the database write, so listeners reload the updated rows.
    ContactDataNotifier.notifyChanged()
    // A toast must be shown on the main thread, and the caller may run elsewhere.
    withContext(Dispatchers.Main) {
        Toast.makeText(context, "已为联系人库中全部联系人添加新记忆和新提醒", Toast.LENGTH_LONG).show()
    }
}
