/*
 * Merges a JSON memory-analysis result into the stored data for one contact. It finds the target
 * contact by the given name, then by the profile name, then by task id. It builds an updated
 * profile, reconciles incoming memories against stored ones, and derives a summary and hooks, then
 * saves them all in one mergeContactData call. It then removes the history sent for the task from
 * the pending history, schedules hook reminders if they are enabled, clears task state in the
 * database and preferences, and notifies listeners.
 */
package com.drateto.chat

import android.content.Context
import android.util.Log
import com.drateto.chat.db.DatabaseHelper
import com.drateto.chat.db.DbContact
import com.drateto.chat.db.DbContactMemory
import com.drateto.chat.db.DbContactMemoryHook
import com.drateto.chat.db.DbContactSummary
import kotlinx.coroutines.flow.first
import org.json.JSONObject

/**
 * Holds the inputs for a single merge; merge only reads them and keeps no other state between
 * calls.
 */
internal class MergeMemoryResultAction(
    private val contactName: String,
    private val taskId: String?,
    private val context: Context,
    private val data: JSONObject,
    private val appPreferences: AppPreferences
) {

    /**
     * The returned Int is whatever Log.d returns on success or Log.e returns on failure, not a
     * count of merged items.
     */
    suspend fun merge(): Int {
        try {
            Log.d("MemoryService", "[MERGE] Merging memory result for $contactName, taskId: $taskId")
            val db = DatabaseHelper.getInstance(context)
            val now = db.getIso8601Timestamp()
            val nowMs = System.currentTimeMillis()
            // The payload may be wrapped under "data" or be the body itself. A missing "profile"
            // becomes an empty object, so every optString below yields an empty string.
            val body = data.optJSONObject("data") ?: data
            val p = body.optJSONObject("profile") ?: JSONObject()

            val aiName = p.optString("name").trim()
            val allContacts = db.getAllContacts()
            // Lookup order: the given name unless it is blank or the placeholder, then the profile
            // name, then a contact whose contactId or memoryTaskId equals taskId.
            var contact = if (contactName.isNotBlank() && contactName != "未知") {
                db.getContactByName(contactName)
            } else null

            if (contact == null && aiName.isNotBlank()) {
                contact = db.getContactByName(aiName)
            }
            if (contact == null && !taskId.isNullOrBlank()) {
                contact = allContacts.find { it.contactId == taskId || it.memoryTaskId == taskId }
            }

            // If taskId belongs to a different contact than the resolved one, that owner is set to
            // completed with a null task id, and the merge still targets the resolved contact.
            if (!taskId.isNullOrBlank()) {
                val taskOwner = allContacts.find { it.contactId == taskId || it.memoryTaskId == taskId }
                if (taskOwner != null && contact != null && taskOwner.contactId != contact.contactId) {
                    Log.w("MemoryService", "[MERGE] Mismatched taskId $taskId belongs to ${taskOwner.name}, but target is ${contact.name}. Correcting target to ${contact.name} and clearing stale taskId status.")
                    db.updateContactMemoryTaskStatus(taskOwner.contactId, "completed", null)
                }
            }

            // Takes the first usable name. Example: the stored name is a placeholder, aiName is
            // blank and contactName is "Ana", so "Ana" is chosen.
            val safeName = when {
                contact?.name.isNullOrBlank().not() && contact?.name != "未命名" && contact?.name != "未知" -> contact!!.name
                aiName.isNotBlank() -> aiName
                contactName.isNotBlank() && contactName != "未知" && contactName != "未命名" -> contactName
                else -> contact?.name?.takeIf { it.isNotBlank() } ?: "联系人"
            }
            val cleanName = DatabaseHelper.cleanContactName(safeName)

            // With no match, a new contact gets an id of the form "u_<ms>_<four digits>". It is
            // only written by mergeContactData below.
            val finalContactId: String = contact?.contactId ?: "u_${System.currentTimeMillis()}_${(1000..9999).random()}"
            val finalContact: DbContact = contact ?: DbContact(
                contactId = finalContactId, name = cleanName, createdAt = now, updatedAt = now
            )

            // The lowercase key is tried first, then the uppercase key, then the stored value.
            val finalMbti = p.optString("mbti").takeIf { it.isNotBlank() }
                ?: p.optString("MBTI").takeIf { it.isNotBlank() }
                ?: finalContact.mbti

            // Profile fields overwrite stored ones only when non-blank, and gender "unknown" (in
            // any case) and age "null" are ignored. The relationship default applies only when the
            // stored value is null.
            val contactToSave = finalContact.copy(
                name = cleanName,
                nickname = p.optString("nickname").takeIf { it.isNotBlank() } ?: finalContact.nickname,
                gender = p.optString("gender").takeIf { it.isNotBlank() && it.lowercase() != "unknown" } ?: finalContact.gender,
                mbti = finalMbti,
                occupation = p.optString("occupation").takeIf { it.isNotBlank() } ?: finalContact.occupation,
                city = p.optString("city").takeIf { it.isNotBlank() } ?: finalContact.city,
                age = p.optString("age").takeIf { it.isNotBlank() && it != "null" } ?: finalContact.age,
                birthday = p.optString("birthday").takeIf { it.isNotBlank() } ?: finalContact.birthday,
                relationship = finalContact.relationship ?: "朋友",
                memoryLastUpdatedTime = now,
                memoryTaskStatus = "completed",
                memoryTaskId = null,
                updatedAt = now
            )

            // Entries are trimmed and blank ones dropped, with their order kept.
            val resultArray = body.optJSONArray("memories")
            val memoryContents = mutableListOf<String>()
            if (resultArray != null) {
                for (i in 0 until resultArray.length()) {
                    val item = resultArray.optString(i).trim()
                    if (item.isNotBlank()) memoryContents.add(item)
                }
            }
            val existingMemories = db.getMemoriesForContact(finalContactId)
            // If two stored memories normalize to the same key, associateBy keeps the later one.
            val byContentMap = existingMemories.associateBy { DatabaseHelper.normalize(it.content) }
            val resultMemories = mutableListOf<DbContactMemory>()
            val uniqueNormalized = mutableSetOf<String>()
            var addedNewMemory = false
            val finalMemories = existingMemories.toMutableList()

            // Each normalized content is handled once. A match reuses the stored row with its id;
            // otherwise a new "m_" row dated now with isNew true goes into both lists.
            for (content in memoryContents) {
                val nContent = DatabaseHelper.normalize(content)
                if (uniqueNormalized.contains(nContent)) continue
                uniqueNormalized.add(nContent)

                val matched = byContentMap[nContent]
                if (matched != null) {
                    resultMemories.add(matched)
                } else {
                    addedNewMemory = true
                    val newMemoryId = "m_${System.currentTimeMillis()}_${(1000..9999).random()}"
                    val newMem = DbContactMemory(newMemoryId, finalContactId, content, now, isNew = true)
                    resultMemories.add(newMem)
                    finalMemories.add(newMem)
                }
            }

            // Existing memories no longer present in the result are removed. An absent or empty
            // "memories" array, as in a profile-only update, removes none.
            val incomingNormalizedSet = memoryContents.map { DatabaseHelper.normalize(it) }.toSet()
            // Example: stored A and B, incoming B and C. A's id is queued for deletion, B is
            // reused and C is added.
            val toDeleteIds = existingMemories.filter { incomingNormalizedSet.isNotEmpty() && !incomingNormalizedSet.contains(DatabaseHelper.normalize(it.content)) }.map { it.id }.toMutableList()

            // Keep only the newest memories; the rest are deleted as overflow
            finalMemories.sortByDescending { it.lastUpdated }
            val capacity = 50
            val top50Ids = finalMemories.take(capacity).map { it.id }.toSet()
            // Example: 48 stored plus 5 new gives 53 sorted rows, so the last 3 ids join the
            // deletions even if they came from the result; duplicates are removed by distinct() at
            // the save.
            val overflowIds = finalMemories.drop(capacity).map { it.id }
            toDeleteIds.addAll(overflowIds)

            // Only result memories that survived the cap are saved. When anything new was added,
            // rows whose id lacks the "m_" prefix lose their isNew flag, while "m_" rows keep
            // theirs.
            val finalResultsTrimmed = resultMemories.filter { top50Ids.contains(it.id) }.map { m ->
                if (addedNewMemory && !m.id.startsWith("m_")) m.copy(isNew = false) else m
            }

            val recentContextObj = body.optJSONObject("recentContext") ?: body.optJSONObject("recent_context") ?: JSONObject()
            // Both camelCase and snake_case keys are accepted. The nested summary wins; otherwise
            // top-level recentSummary, recent_summary and summary are tried in turn, and if none
            // is present the result is "".
            val summaryText = recentContextObj.optString("summary", body.optString("recentSummary", body.optString("recent_summary", body.optString("summary", ""))))
            val relationshipStatus = recentContextObj.optString("relationshipStatus", recentContextObj.optString("relationship_status", body.optString("relationshipStatus", body.optString("relationship_status", ""))))

            val existingSummary = db.getSummaryForContact(finalContactId)
            // isNew is set only when there is text to show and it differs from the stored summary,
            // but the summary row is still saved when both values are blank.
            val isDifferentSummary = (summaryText.isNotBlank() || relationshipStatus.isNotBlank()) && (existingSummary == null || existingSummary.summaryContent != summaryText || existingSummary.relationshipStatus != relationshipStatus)
            val summaryObj = DbContactSummary(contactId = finalContactId, summaryContent = summaryText, updatedAt = now, relationshipStatus = relationshipStatus.takeIf { it.isNotBlank() }, isNew = isDifferentSummary)

            val hooksArray = body.optJSONArray("hooks")
            val hooksList = mutableListOf<DbContactMemoryHook>()
            if (hooksArray != null) {
                for (i in 0 until hooksArray.length()) {
                    val h = hooksArray.optJSONObject(i) ?: continue
                    val rText = h.optString("reminderText", h.optString("reminder_text", "")).trim()
                    val cText = h.optString("context", "").trim()
                    val hookContent = h.optString("content", h.optString("hookContent", h.optString("hook_content", ""))).trim()
                    // Example: reminder "Call" with context "birthday" gives "Call（birthday）".
                    // Identical texts collapse to the reminder alone, and a hook with no text at
                    // all is skipped below.
                    val combined = if (rText.isNotBlank() && cText.isNotBlank() && rText != cText) {
                        "$rText（$cText）"
                    } else if (rText.isNotBlank()) {
                        rText
                    } else if (cText.isNotBlank()) {
                        cText
                    } else if (hookContent.isNotBlank()) {
                        hookContent
                    } else ""
                    val triggerTime = h.optString("triggerTime", h.optString("reminderTime", h.optString("trigger_time", h.optString("reminder_time", "")))).trim()
                    val suggestedReply = h.optString("suggestedReply", h.optString("suggestedContent", h.optString("suggested_reply", h.optString("suggested_content", "")))).trim()

                    if (combined.isNotBlank()) {
                        val newHookId = "h_${System.currentTimeMillis()}_${(1000..9999).random()}"
                        hooksList.add(DbContactMemoryHook(newHookId, finalContactId, combined, triggerTime.takeIf{it.isNotBlank()}, suggestedReply.takeIf{it.isNotBlank()}, now, true, false))
                    }
                }
            }

            // Reads once the history recorded as sent for this task; without a task id there is
            // nothing to strip.
            val justSentHistory = if (!taskId.isNullOrBlank()) appPreferences.getSendingHistory(taskId).first() else ""

            // Strip the history that was just sent for this task from the pending history
            val currentPending = finalContact.pendingMemoryHistory ?: appPreferences.getPendingHistory(cleanName).first()
            // When nothing was just sent, or the sent text no longer appears in the pending text,
            // pending history is kept as it is.
            val cleanedPending = if (justSentHistory.isNotBlank() && currentPending.contains(justSentHistory)) {
                // replace removes every occurrence. Example: pending "a b c" with sent "a b"
                // leaves "c".
                currentPending.replace(justSentHistory, "").trim()
            } else currentPending

            // The cleaned history is written to both stores before the main merge, and it is also
            // carried in finalizedContact.
            db.updateContactPendingMemoryHistory(finalContactId, cleanedPending)
            appPreferences.setPendingHistory(cleanName, cleanedPending)

            val finalizedContact = contactToSave.copy(pendingMemoryHistory = cleanedPending)

            // One call carries the summary, the profile, the kept memories, the deduplicated
            // deletions and the new hooks.
            db.mergeContactData(
                summaryToSave = summaryObj,
                updatedProfile = finalizedContact,
                memoriesToSave = finalResultsTrimmed,
                memoryIdsToDelete = toDeleteIds.distinct(),
                hooksToSave = hooksList
            )

            // Reminders are scheduled only after the data is written and only when the preference
            // is on, one per hook under the cleaned name.
            if (hooksList.isNotEmpty()) {
                val beNotifEnabled = appPreferences.getInteractionReminderNotifEnabled().first()
                if (beNotifEnabled) {
                    for (hook in hooksList) {
                        NotificationHelper.scheduleHookReminder(
                            context,
                            hook.id,
                            cleanName,
                            hook.hookContent,
                            hook.triggerTime
                        )
                    }
                }
            }

            // Uses the snapshot taken at the start: any other contact still holding this task id
            // is marked completed and its id cleared.
            if (!taskId.isNullOrBlank()) {
                allContacts.filter { it.memoryTaskId == taskId && it.contactId != finalContactId }
                    .forEach { db.updateContactMemoryTaskStatus(it.contactId, "completed", null) }
            }

            // The reply counter and the last update time (in milliseconds) are keyed by the
            // cleaned name. The pending task entry is removed by taskId, or by the contact id when
            // there is no task.
            appPreferences.setReplyCount(cleanName, 0)
            appPreferences.setLastMemoryUpdateTime(cleanName, nowMs)
            if (!taskId.isNullOrBlank()) {
                appPreferences.removePendingMemoryTaskId(taskId)
            } else {
                appPreferences.removePendingMemoryTaskId(finalContactId)
            }
            if (!taskId.isNullOrBlank()) appPreferences.clearSendingHistory(taskId)

            // Listeners are notified only after every write above has finished.
            ContactDataNotifier.notifyChanged()
            return Log.d("MemoryService", "[MERGE] Successfully merged memory result for $cleanName (contactId: $finalContactId)")
        } catch (e: Exception) {
            // Any exception is logged with the name as given and not rethrown, so the caller only
            // gets Log.e's return value.
            return Log.e("MemoryService", "[MERGE] Failed to merge memory result for $contactName", e)
        }
    }
}
