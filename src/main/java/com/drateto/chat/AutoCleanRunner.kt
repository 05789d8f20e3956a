package com.drateto.chat

import android.content.Context
import com.drateto.chat.db.DatabaseHelper
import kotlinx.coroutines.flow.first

internal class AutoCleanRunner(
    private val context: Context,
    private val preferences: AppPreferences,
) {

    /**
     * Suspends until performAutoClean finishes, so call it from a coroutine.
     */
    suspend fun run() {
        performAutoClean(context, preferences)
    }
}

/**
 * Deletes home-history records and chat_history rows older than the chat-cleanup option
 * (一天, 三天, 七天, 30天; 从不 keeps everything).
 */
internal suspend fun performAutoClean(context: Context, preferences: AppPreferences) {
    // Only the FIXED mode cleans; stored options may use the digit forms 3天 / 7天.
    if (preferences.chatCleanupMode.first() != "FIXED") return
    val days = when (preferences.chatCleanupOption.first()) {
        "一天" -> 1L
        "三天", "3天" -> 3L
        "七天", "7天" -> 7L
        "30天" -> 30L
        else -> return
    }
    val cutoff = System.currentTimeMillis() - days * 24L * 60L * 60L * 1000L
    val records = HomeHistoryStore.parseRecords(preferences.homeHistoryJson.first())
    preferences.setHomeHistoryJson(HomeHistoryStore.toJson(records.filter { it.createdAt >= cutoff }))
    val db = DatabaseHelper.getInstance(context)
    db.getAllContacts().forEach { contact ->
        db.getChatHistoryForContact(contact.contactId)
            .filter { parseTimestamp(it.createdAt) in 1 until cutoff }
            .forEach { db.deleteChatHistory(it.id) }
    }
}
