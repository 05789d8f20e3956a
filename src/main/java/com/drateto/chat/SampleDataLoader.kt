/*
 * Inserts sample contacts and memories, calls ContactDataNotifier.notifyChanged, then shows a
 * confirmation toast.
 */
package com.drateto.chat

import android.content.Context

import com.drateto.chat.db.DatabaseHelper

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun sampleDataLoader(context: Context) {
    DatabaseHelper.getInstance(context).insertSampleContactsAndMemories()
    ContactDataNotifier.notifyChanged()
    // Switches to the main dispatcher because a Toast must be shown on the UI thread.
    withContext(Dispatchers.Main) {
        sampleDataAddedToast(context)
    }
}
