package com.drateto.chat

import android.content.Context
import com.drateto.chat.db.DatabaseHelper
import com.drateto.chat.db.DbContact

// Marks the contact's memories and summary as viewed and notifies listeners
internal suspend fun markContactViewed(context: Context, contact: DbContact) {
    DatabaseHelper.getInstance(context).markMemoriesAndSummaryAsViewed(contact.contactId)
    // Listeners are notified only after the database update returns.
    ContactDataNotifier.notifyChanged()
}
