package com.drateto.chat

import android.content.Context
import com.drateto.chat.db.DatabaseHelper

/**
 * Adds the new chat lines to the contact's pending history and, when the gating rules allow it,
 * starts a memory extraction task for the contact. Returns the pending history, or null when
 * there was nothing new to keep.
 */
internal suspend fun extractMemoryInBackground(
    context: Context,
    replyGenerator: ReplyGenerator,
    contactName: String,
    history: List<WeChatMessage>
): String? {
    val appPreferences = replyGenerator.appPreferences
    val combined = MemoryService.buildCombinedHistory(context, contactName, history, appPreferences)
    if (combined.isBlank()) return null
    appPreferences.setPendingHistory(contactName, combined)
    DatabaseHelper.getInstance(context).getContactByName(contactName)?.let {
        DatabaseHelper.getInstance(context).updateContactPendingMemoryHistory(it.contactId, combined)
    }
    if (MemoryService.checkGatingConditions(context, contactName, combined, appPreferences)) {
        MemoryService.retriggerMemoryExtraction(context, contactName, ModelApiClient(), appPreferences)
    }
    return combined
}
