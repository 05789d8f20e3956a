/*
 * Decides whether memory extraction should run for one named contact, returning true at the first
 * satisfied condition and logging which one. The order is first generation, then at least 60
 * prefixed lines in combinedHistoryText, then at least 6 replies, then 8 hours since the last
 * update. The last-update time comes from preferences and is replaced by the contact's UTC
 * memoryLastUpdatedTime when that parses.
 */
package com.drateto.chat

import android.content.Context
import android.util.Log

import com.drateto.chat.db.DatabaseHelper

import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

import kotlinx.coroutines.flow.first

suspend fun checkGatingConditions(
    context: Context,
    contactName: String,
    appPreferences: AppPreferences,
    combinedHistoryText: String
): Boolean {
    val dbHelper = DatabaseHelper.getInstance(context)
    val contact = dbHelper.getContactByName(contactName)
    val contactMemoryLastUpdatedTime = contact?.memoryLastUpdatedTime
    val lastUpdateTime = appPreferences.getLastMemoryUpdateTime(contactName).first()
    
    // Condition 1: first generation for this contact
    val memories = contact?.let { dbHelper.getMemoriesForContact(it.contactId) }
    // An unknown contact gives null memories, so hasNoMemories is true, and its null timestamp
    // makes condition 1 pass.
    val hasNoMemories = memories.isNullOrEmpty()
    // A contact with a non-blank memoryLastUpdatedTime never passes here, whatever its memories or
    // preferences hold.
    if ((contactMemoryLastUpdatedTime.isNullOrBlank() && (lastUpdateTime == 0L || hasNoMemories))) {
        Log.d("MemoryService", "[GATING] Triggered: Contact first time generation for $contactName")
        return true
    }
    
    // Condition 2: at least 60 chat lines
    val lineCount = combinedHistoryText.lines().count { it.startsWith("我：") || it.startsWith("对方：") }
    if (lineCount >= 60) {
        Log.d("MemoryService", "[GATING] Triggered: Message count >= 60 ($lineCount lines) for $contactName")
        return true
    }
    
    // Reply count check
    val replyCount = appPreferences.getReplyCount(contactName).first()
    if (replyCount >= 6) {
        Log.d("MemoryService", "[GATING] Triggered: Reply count >= 6 ($replyCount times) for $contactName")
        return true
    }
    
    // Condition 3: 8 hours since the last update (>= 8 * 60 * 60 * 1000 ms)
    val currentTime = System.currentTimeMillis()
    var actualLastUpdateTime = lastUpdateTime
    try {
        if (!contactMemoryLastUpdatedTime.isNullOrBlank()) {
            val sdf = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US).apply {
                timeZone = TimeZone.getTimeZone("UTC")
            }
            val date = sdf.parse(contactMemoryLastUpdatedTime)
            if (date != null) actualLastUpdateTime = date.time
        }
    } catch (e: Exception) {}
    
    // A time of 0 skips this check and returns false, whereas the all-contacts scan treats 0 as
    // over 8 hours.
    if (actualLastUpdateTime > 0) {
        val elapsedTime = currentTime - actualLastUpdateTime
        if (elapsedTime >= 8 * 60 * 60 * 1000L) {
            // Hours use integer division, e.g. 30,000,000 ms logs as 8h.
            Log.d("MemoryService", "[GATING] Triggered: Time since last update >= 8h (${(elapsedTime/(3600000))}h) for $contactName")
            return true
        }
    }
    
    Log.d("MemoryService", "[GATING] Not satisfied for $contactName (lines=$lineCount, replies=$replyCount)")
    return false
}
