/*
 * Cancels a contact's notifications, then deletes the contact from the database, both keyed by
 * targetId.
 */
package com.drateto.chat

import android.content.Context
import com.drateto.chat.db.DatabaseHelper

internal suspend fun deleteContactData(context: Context, targetId: String) {
    NotificationHelper.cancelNotificationsForContact(context, targetId)
    DatabaseHelper.getInstance(context).deleteContact(targetId)
}
