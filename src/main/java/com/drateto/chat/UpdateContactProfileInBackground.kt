/*
 * Writes an updated contact row through the shared DatabaseHelper instance; saveContactProfile
 * runs it inside withContext(Dispatchers.IO).
 */
package com.drateto.chat

import android.content.Context

import com.drateto.chat.db.DatabaseHelper
import com.drateto.chat.db.DbContact

internal fun updateContactProfileInBackground(
    context: Context,
    updatedContact: DbContact
) {
    DatabaseHelper.getInstance(context).updateContactProfile(updatedContact)
}
