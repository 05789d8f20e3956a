/*
 * Scans every stored contact and starts memory extraction for at most one of them per call. The
 * scan runs only if MemoryService.extractMutex can be taken at once, and it stops early while any
 * contact is marked "updating". For each contact it loads memories, summary, chat history and
 * pending history, then triggers on one of three cases: the contact has no memories, 8 hours have
 * passed and there is content, or the text or reply count reaches its threshold. Cancellation is
 * rethrown, other errors are logged, and the lock is released in finally.
 */
package com.drateto.chat

import android.content.Context
import android.util.Log

import com.drateto.chat.db.DatabaseHelper

import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

import kotlinx.coroutines.flow.first
import kotlin.coroutines.cancellation.CancellationException

suspend fun checkAndTriggerPendingExtractionsForAllContacts(
    context: Context,
    appPreferences: AppPreferences,
    modelApiClient: ModelApiClient
) {
    // tryLock returns before the try block, so the finally unlock runs only when this call
    // actually holds the lock.
    if (!MemoryService.extractMutex.tryLock()) {
        Log.d("MemoryService", "[AUTO-CHECK] Another extraction check is running. Skipping concurrent call.")
        return
    }
    try {
        val dbHelper = DatabaseHelper.getInstance(context)
        val allContacts = dbHelper.getAllContacts()
        
        // Skip the whole check while any contact is still in "updating" state.
        if (allContacts.any { it.memoryTaskStatus == "updating" }) {
            Log.d("MemoryService", "[AUTO-CHECK] Waiting for previous memory task to return. Skipping extraction trigger.")
            return
        }

        val currentTime = System.currentTimeMillis()
        for (contact in allContacts) {
            // Check 1: ensure memoryTaskStatus is NOT "updating"
            if (contact.memoryTaskStatus == "updating") continue
            
            val contactId = contact.contactId
            val memories = dbHelper.getMemoriesForContact(contactId)
            val summary = dbHelper.getSummaryForContact(contactId)
            val chatHistory = dbHelper.getChatHistoryForContact(contactId)
            val pendingHistoryFromPrefs = appPreferences.getPendingHistory(contact.name).first()
            // The contact's own pendingMemoryHistory wins unless it is null or blank; otherwise
            // the first value from preferences is used.
            val pendingHistoryJson = contact.pendingMemoryHistory?.takeIf { it.isNotBlank() }
                ?: pendingHistoryFromPrefs
            
            // Skip if there is no chat history, no pending history and no chat count
            if (chatHistory.isEmpty() && pendingHistoryJson.isBlank() && contact.chatCount <= 0) continue
            
            // Check 2: hasMemories == false AND hasSummary == false
            val hasNoMemories = memories.isEmpty() && (summary == null || summary.updatedAt.isBlank())
            
            // Check 3: now - lastUpdate >= 8h
            val lastUpdateIso = contact.memoryLastUpdatedTime ?: summary?.updatedAt
            // The preferences timestamp is the fallback; a parseable memoryLastUpdatedTime (or
            // summary updatedAt) replaces it, and a parse failure quietly keeps it.
            var lastUpdateTime = appPreferences.getLastMemoryUpdateTime(contact.name).first()
            try {
                if (!lastUpdateIso.isNullOrBlank()) {
                    val sdf = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US).apply {
                        timeZone = TimeZone.getTimeZone("UTC")
                    }
                    val date = sdf.parse(lastUpdateIso)
                    if (date != null) lastUpdateTime = date.time
                }
            } catch (e: Exception) {}
            // A timestamp of 0 or below counts as over 8 hours; the threshold is 8*3600*1000 =
            // 28,800,000 ms.
            val isOver8Hours = if (lastUpdateTime > 0) {
                (currentTime - lastUpdateTime) >= 8 * 3600 * 1000L
            } else true
            
            // Check 4: Gating satisfied
            val textToEvaluate = pendingHistoryJson.takeIf { it.isNotBlank() } ?: run {
                val sb = StringBuilder()
                // Each message adds its OCR text as-is if present, otherwise its reply with the
                // "我：" prefix; messages with neither are skipped.
                for (msg in chatHistory.reversed()) {
                    if (!msg.ocrContent.isNullOrBlank()) {
                        sb.append(msg.ocrContent).append("\n")
                    } else if (!msg.reply.isNullOrBlank()) {
                        sb.append("我：").append(msg.reply).append("\n")
                    }
                }
                sb.toString().trim()
            }
            // Only lines starting with one of the two prefixes count, so OCR lines without a
            // prefix add nothing toward the 60.
            val patchLineCount = textToEvaluate.lines().count { it.startsWith("我：") || it.startsWith("对方：") }
            val replyCount = appPreferences.getReplyCount(contact.name).first()
            // Example: 59 prefixed lines with 5 replies fails, while 59 lines with 6 replies
            // passes.
            val isGatingSatisfied = patchLineCount >= 60 || replyCount >= 6
            
            // hasNoMemories or gating alone trigger, but the 8-hour case also needs non-blank
            // pending history or some chat history.
            if (hasNoMemories || (isOver8Hours && (pendingHistoryJson.isNotBlank() || chatHistory.isNotEmpty())) || isGatingSatisfied) {
                Log.d("MemoryService", "[AUTO-CHECK] Previous memory task completed. Sequentially triggering extraction for '${contact.name}' (${contact.contactId}), hasNoMemories=$hasNoMemories, isOver8Hours=$isOver8Hours, gatingSatisfied=$isGatingSatisfied")
                // Returning right after the first trigger leaves later contacts for a later call;
                // the finally block still unlocks.
                MemoryService.retriggerMemoryExtraction(context, contact.name, modelApiClient, appPreferences)
                // Only one contact is triggered per run
                return
            }
        }
    } catch (e: CancellationException) {
        // Rethrowing lets coroutine cancellation propagate instead of being logged as a failure.
        throw e
    } catch (e: Exception) {
        Log.e("MemoryService", "[AUTO-CHECK] Failed during pending extraction check", e)
    } finally {
        MemoryService.extractMutex.unlock()
    }
}
