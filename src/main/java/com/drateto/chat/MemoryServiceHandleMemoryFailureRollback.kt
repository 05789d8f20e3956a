/*
 * Rolls back a failed memory-extraction task for a contact. The history text that was being sent
 * under the task is merged back into the contact's pending history, which is written to both the
 * database and preferences. Matching contacts' task status is then set to failed, and the task's
 * preference entries are cleared. The contact is resolved by task id first, then by name.
 */
package com.drateto.chat

import android.content.Context
import android.util.Log
import com.drateto.chat.db.DatabaseHelper
import com.drateto.chat.db.DbContact
import kotlinx.coroutines.flow.first

suspend fun handleMemoryFailureRollback(
    contactName: String,
    taskId: String,
    context: Context,
    appPreferences: AppPreferences
): Int {
    return try {
        Log.w("MemoryService", "[ROLLBACK] Memory extraction task failed/expired/404 for $contactName, taskId: $taskId. Rolling back history...")
        
        // 1. 取回该任务发送中的历史记录，并合并回待构建的历史记录
        val dbHelper = DatabaseHelper.getInstance(context)
        val sendingHistoryText = appPreferences.getSendingHistory(taskId).first()
        val allContacts = dbHelper.getAllContacts()
        // A contact matches the task if its contactId or memoryTaskId equals taskId, and this
        // match wins over the name lookup.
        val contactByTask: DbContact? = allContacts.find { it.contactId == taskId || it.memoryTaskId == taskId }
        val contactByName = dbHelper.getContactByName(contactName)
        val contact = contactByTask ?: contactByName
        
        if (sendingHistoryText.isNotBlank()) {
            // Find existing building history in DB or preferences
            val currentBuildingHistory = contact?.pendingMemoryHistory?.takeIf { it.isNotBlank() } ?: appPreferences.getPendingHistory(contactName).first()
            
            // The sent text goes before the existing pending text with a separator line. If the
            // pending text already contains it, the pending text is kept unchanged, so a repeated
            // rollback adds no second copy.
            val mergedBuildingHistory = if (currentBuildingHistory.isNotBlank() && !currentBuildingHistory.contains(sendingHistoryText)) {
                "${sendingHistoryText}\n\n------------------------------------------------\n\n$currentBuildingHistory"
            } else if (currentBuildingHistory.isBlank()) {
                sendingHistoryText
            } else {
                currentBuildingHistory
            }
            
            if (contact != null) {
                dbHelper.updateContactPendingMemoryHistory(contact.contactId, mergedBuildingHistory)
            }
            appPreferences.setPendingHistory(contactName, mergedBuildingHistory)
        }
        
        // 2. 将相关联系人的记忆任务状态设为 failed
        val rolledBackContacts = allContacts.filter { 
            // The resolved contact is included even when it was found only by name.
            it.contactId == taskId || it.memoryTaskId == taskId || (contact != null && it.contactId == contact.contactId) 
        }
        rolledBackContacts.forEach {
            dbHelper.updateContactMemoryTaskStatus(it.contactId, "failed", null)
        }
        
        // 也对匹配到的联系人直接降级
        if (contact != null) {
            dbHelper.updateContactMemoryTaskStatus(contact.contactId, "failed", null)
        }
        
        // Entries keyed by the task are cleared only for a non-blank taskId; entries under the
        // contact's own id are cleared separately below.
        if (taskId.isNotBlank()) {
            appPreferences.clearSendingHistory(taskId)
            appPreferences.removePendingMemoryTaskId(taskId)
        }
        if (contact != null) {
            appPreferences.removePendingMemoryTaskId(contact.contactId)
        }
        
        Log.d("MemoryService", "[ROLLBACK] History rollback and task status reset completed for $contactName (taskId: $taskId)")
    } catch (e: Exception) {
        // An exception stops the remaining steps, and writes already made are not undone.
        Log.e("MemoryService", "[ROLLBACK] Failed to rollback history for $contactName", e)
    }
}
