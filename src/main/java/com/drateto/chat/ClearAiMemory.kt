/*
 * Clears one contact's stored AI memory in the database, looked up by its contactId.
 */
package com.drateto.chat

import android.content.Context
import com.drateto.chat.db.DatabaseHelper
import com.drateto.chat.db.DbContact

internal suspend fun clearAiMemory(
    context: Context,
    contact: DbContact,
) {
    DatabaseHelper.getInstance(context).clearAiMemoryForContact(contact.contactId)
}
