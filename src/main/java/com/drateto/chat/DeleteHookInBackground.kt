/*
 * Removes a hook from the database, then cancels its scheduled reminder, both on the caller's
 * thread.
 */
package com.drateto.chat

import android.content.Context

import com.drateto.chat.db.DatabaseHelper

internal fun deleteHookInBackground(
    context: Context,
    hookId: String
) {
    DatabaseHelper.getInstance(context).deleteHook(hookId)
    NotificationHelper.cancelHookReminder(context, hookId)
}
