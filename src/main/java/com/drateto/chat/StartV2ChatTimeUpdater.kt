/*
 * Writes the current ISO 8601 timestamp from the database helper as the contact's last chat time,
 * then calls ContactDataNotifier.notifyChanged().
 */
package com.drateto.chat

import com.drateto.chat.db.DatabaseHelper

class StartV2ChatTimeUpdater(
    private val dbHelper: DatabaseHelper,
    private val contactId: String
) {
    suspend operator fun invoke() {
        val now = dbHelper.getIso8601Timestamp()
        dbHelper.updateContactLastChatTime(contactId, now)
        ContactDataNotifier.notifyChanged()
    }
}
