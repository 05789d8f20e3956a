/*
 * Re-submits a memory-extraction request for one contact, found by name. The pending history comes
 * from the contact record, then from preferences, then is rebuilt from stored chat records; if all
 * are blank, the contact's memory task is marked "failed". Otherwise the profile, stored memories,
 * summary and hooks are packed into JSON and sent through modelApiClient.extractMemory. A
 * non-blank task id stores the sent history under that id, queues the id and sets the status to
 * "updating". Any other exception, except cancellation, marks the task "failed".
 */
package com.drateto.chat

import android.content.Context
import android.util.Log

import com.drateto.chat.db.DatabaseHelper
import com.drateto.chat.db.DbContact

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlinx.coroutines.flow.first
import kotlin.coroutines.cancellation.CancellationException

import org.json.JSONArray
import org.json.JSONObject

suspend fun retriggerMemoryExtraction(
    context: Context,
    contactName: String,
    appPreferences: AppPreferences,
    modelApiClient: ModelApiClient
) {
    try {
        val db = DatabaseHelper.getInstance(context)
        // An unknown contact name returns at once, with no status change and no request.
        val dbContact: DbContact = db.getContactByName(contactName) ?: return
        val contactId = dbContact.contactId

        // 1. Get pending history from the contact record or preferences
        val pendingHistoryDb = dbContact.pendingMemoryHistory ?: ""
        val pendingHistoryDs = appPreferences.getPendingHistory(contactName).first()
        // The database value wins whenever it is non-blank; the preferences value, read as the
        // flow's first emission, is used only when the database one is null or blank.
        val pendingHistory = if (pendingHistoryDb.isNotBlank()) pendingHistoryDb else pendingHistoryDs

        // 2. Fallback: if both are blank, build history from the stored chat history records
        var finalPendingHistory = pendingHistory
        if (finalPendingHistory.isBlank()) {
            val recentHistory = db.getChatHistoryForContact(contactId)
            if (recentHistory.isNotEmpty()) {
                val historyBuilder = StringBuilder()
                // Records are walked in the reverse of the order the query returns them.
                for (dbHist in recentHistory.reversed()) {
                    val ocr = dbHist.ocrContent
                    // Each record adds its OCR text if present, otherwise its reply with the "我："
                    // label; records with neither are skipped. For example, OCR "hi" then reply
                    // "ok" give "hi\n我：ok".
                    if (!ocr.isNullOrBlank()) {
                        historyBuilder.append(dbHist.ocrContent).append("\n")
                    } else if (!dbHist.reply.isNullOrBlank()) {
                        historyBuilder.append("我：").append(dbHist.reply).append("\n")
                    }
                }
                // Trimming drops the trailing newline, so a result of only whitespace still counts
                // as blank below.
                finalPendingHistory = historyBuilder.toString().trim()
            }
        }

        // 3. If still blank after fallback, mark the task as failed
        if (finalPendingHistory.isBlank()) {
            Log.w("MemoryService", "[RETRY-EXTRACT] History for $contactName is completely blank, setting status to failed.")
            // Passing null as the task id clears any earlier task id along with setting the failed
            // status.
            db.updateContactMemoryTaskStatus(contactId, "failed", null)
            return
        }

        // 4. Read Contact Profile / Existing Memories / Summary / Hooks
        val existingFactsList = db.getMemoriesForContact(contactId).map { it.content }
        
        val dbSummary = db.getSummaryForContact(contactId)
        val currentSummary = dbSummary?.summaryContent ?: ""
        val currentHooks = db.getHooksForContact(contactId)

        // Null profile fields become empty strings, so every key is always present in the request.
        val profileJson = JSONObject().apply {
            put("name", dbContact.name)
            put("gender", dbContact.gender ?: "")
            put("nickname", dbContact.nickname ?: "")
            put("occupation", dbContact.occupation ?: "")
            put("city", dbContact.city ?: "")
            put("mbti", dbContact.mbti ?: "")
            put("age", dbContact.age ?: "")
            put("birthday", dbContact.birthday ?: "")
        }

        val summaryContext = JSONObject().apply {
            put("summary", currentSummary)
            put("relationshipStatus", dbContact.relationship ?: "")
        }

        val currentHooksJson = JSONArray()
        currentHooks.forEach { h ->
            currentHooksJson.put(JSONObject().apply {
                put("content", h.hookContent)
                put("triggerTime", h.triggerTime ?: "")
                put("suggestedReply", h.suggestedReply ?: "")
            })
        }

        val deviceId = appPreferences.getDeviceId()
        val baseUrl = appPreferences.getApiBaseUrl().first()
        val token = appPreferences.getAccessToken().first().trim()
        // This is the time of the request in the China locale's pattern, not the time of the
        // oldest history line.
        val chatHistorySince = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(Date())

        Log.d("MemoryService", "[RETRY-EXTRACT] Immediately re-submitting POST /v1/extract-memory for $contactName ($contactId)")

        // 5. Re-submit the extraction request right away
        val newTaskId = modelApiClient.extractMemory(
            contactId,
            profileJson,
            existingFactsList,
            summaryContext,
            currentHooksJson,
            finalPendingHistory,
            chatHistorySince,
            deviceId,
            baseUrl,
            token
        )

        // A blank task id is handled like a rejected submission: status "failed" and no preference
        // changes.
        if (newTaskId.isBlank()) {
            Log.w("MemoryService", "[RETRY-EXTRACT] Failed to obtain task_id on re-submission for $contactName")
            db.updateContactMemoryTaskStatus(contactId, "failed", null)
        } else {
            Log.d("MemoryService", "[RETRY-EXTRACT] Successfully re-submitted POST /v1/extract-memory for $contactName (new task_id: $newTaskId)")
            
            // Success: update timestamp, reset reply counter and request a memory sync
            val currentTime = System.currentTimeMillis()
            appPreferences.setLastMemoryUpdateTime(contactName, currentTime)
            // Resetting the reply count to 0 restarts the per-contact counter after a successful
            // submission.
            appPreferences.setReplyCount(contactName, 0)
            appPreferences.setNeedsMemorySync(true)
            // What was sent is kept under the task id, for the merge to strip and a failure to restore.
            appPreferences.setSendingHistory(newTaskId, finalPendingHistory)
            // Registering the id lets a later memory sync find this task.
            appPreferences.addPendingMemoryTaskId(newTaskId)
            
            // Mark the memory task as updating with the new task id
            db.updateContactMemoryTaskStatus(contactId, "updating", newTaskId)
        }
        
    } catch (e: CancellationException) {
        // Cancellation is rethrown so the coroutine stops normally instead of being recorded as a
        // failed extraction.
        throw e
    } catch (e: Exception) {
        Log.e("MemoryService", "[RETRY-EXTRACT] Exception during re-triggering memory extraction for $contactName", e)
        // Mark as failed on unexpected exceptions
        try {
            // The contact is looked up again because the try block's values are out of scope here;
            // a failure of this write is swallowed, so the handler itself does not throw.
            val db = DatabaseHelper.getInstance(context)
            val dbContact = db.getContactByName(contactName)
            if (dbContact != null) {
                db.updateContactMemoryTaskStatus(dbContact.contactId, "failed", null)
            }
        } catch (ignored: Exception) {
            // ignore status update failure
        }
    }
}
