package com.drateto.chat

import android.content.Context
import android.util.Log
import com.drateto.chat.db.DatabaseHelper
import kotlinx.coroutines.flow.first
import kotlin.coroutines.cancellation.CancellationException

/**
 * Synchronizes memory update tasks in a safe and consolidated way:
 * 1. Only ONE synchronization task (`getMemoryTasks` GET request) is allowed to run at a time using [MemoryService.syncMutex].
 * 2. If another task is already running, it logs a message and strictly returns without modifying anything.
 */
internal suspend fun syncMemoryTasksIfNeeded(
    appPreferences: AppPreferences,
    modelApiClient: ModelApiClient,
    context: Context
) {
    // tryLock does not suspend, so a second caller returns at once instead of queueing. It is
    // called before the try so that finally only unlocks a mutex this call actually holds.
    if (!MemoryService.syncMutex.tryLock()) {
        Log.d("MemoryService", "[SYNC] Another syncMemoryTasksIfNeeded is currently running. Skipping concurrent call.")
        return
    }

    try {
        // An early return here still passes through finally, so the mutex is released.
        val needsSync = appPreferences.needsMemorySync.first()
        if (!needsSync) {
            Log.d("MemoryService", "[SYNC] needsMemorySync is false, skipping memory tasks sync.")
            return
        }
        
        val token = appPreferences.accessToken.first().trim()
        val baseUrl = appPreferences.apiBaseUrl.first()

        Log.d("MemoryService", "[SYNC] Triggering single memory tasks sync (GET /v1/memory/tasks)...")
        val memoryTasks = modelApiClient.getMemoryTasks(token, baseUrl)
        Log.d("MemoryService", "[SYNC] Received ${memoryTasks.size} memory tasks from server")

        val databaseHelper = DatabaseHelper.getInstance(context)
        val allContacts = databaseHelper.getAllContacts()
        
        var hasRunningOrThinkingTask = false
        val notCompletedContactIds = mutableSetOf<String>()

        // Process results from server
        for (task in memoryTasks) {
            val taskId = task.contactId
            val status = task.status
            val memoryObject = task.memory

            // Parse the name from memory.profile.name if possible to match contact
            val profileObj = memoryObject?.optJSONObject("profile")
            val profileName = profileObj?.optString("name")?.trim()

            // The first contact wins. It can match when a non-blank task id equals its contactId
            // or memoryTaskId, or when the profile name equals its name. A blank task id can
            // therefore still match by name.
            val matchingContact = allContacts.find { contact ->
                (!taskId.isNullOrBlank() && (contact.contactId == taskId || contact.memoryTaskId == taskId)) ||
                (memoryObject != null && profileName == contact.name)
            }

            if (matchingContact != null) {
                // Every contact matched by any task is recorded here, whatever its status,
                // including completed and failed ones. That keeps it out of the "missing from
                // server" retrigger below.
                notCompletedContactIds.add(matchingContact.contactId)
            }

            val contactDisplayName = matchingContact?.name ?: "未知"

            when (status) {
                "completed" -> {
                    if (memoryObject != null) {
                        Log.d("MemoryService", "[SYNC] Task for contact $contactDisplayName ($taskId) completed. Merging memory result...")
                        MemoryService.mergeMemoryResult(context, contactDisplayName, taskId, memoryObject, appPreferences)
                    } else {
                        Log.w("MemoryService", "[SYNC] Task for contact $contactDisplayName ($taskId) completed but memory payload is null.")
                        if (matchingContact != null) {
                            // A completed task without a payload still leaves "updating", and its
                            // stored task id is cleared.
                            databaseHelper.updateContactMemoryTaskStatus(matchingContact.contactId, "completed", null)
                        }
                    }
                }
                "thinking", "running" -> {
                    if (matchingContact != null) {
                        databaseHelper.updateContactMemoryTaskStatus(matchingContact.contactId, "updating", taskId)
                    }
                    hasRunningOrThinkingTask = true
                    Log.d("MemoryService", "[SYNC] Task for contact $contactDisplayName ($taskId) status: $status")
                }
                "failed", "expired", "404", "not_found" -> {
                    Log.w("MemoryService", "[SYNC] Task for contact $contactDisplayName ($taskId) returned terminal status: $status.")
                    // If the contact was locally in the "updating" state, roll its task back: the
                    // sent history returns to the pending history and the contact is marked "failed".
                    if (matchingContact != null && matchingContact.memoryTaskStatus == "updating") {
                        MemoryService.handleMemoryFailure(context, matchingContact.name, matchingContact.memoryTaskId ?: taskId.orEmpty(), appPreferences)
                    }
                }
                else -> {
                    // Unknown statuses are treated as still in progress
                    hasRunningOrThinkingTask = true
                }
            }
        }

        // Find local contacts that are still stuck in "updating" state, but are not in notCompletedContactIds
        // (meaning their task is missing from the server response)
        val locallyUpdatingContacts = allContacts.filter { 
            // A contact whose task was absent from the response, and which is still "updating"
            // locally, would otherwise stay stuck.
            it.memoryTaskStatus == "updating" && !notCompletedContactIds.contains(it.contactId)
        }

        for (contact in locallyUpdatingContacts) {
            Log.w("MemoryService", "[SYNC] Contact ${contact.name} (${contact.contactId}) was locally 'updating', but task is missing from server response. Immediately re-triggering memory extraction.")
            MemoryService.retriggerMemoryExtraction(context, contact.name, modelApiClient, appPreferences)
            hasRunningOrThinkingTask = true // Suppress setting needsMemorySync to false because we just triggered a new extraction!
        }

        // Do NOT set needsMemorySync to false if any task is still running or thinking
        if (hasRunningOrThinkingTask) {
            Log.d("MemoryService", "[SYNC] Memory tasks still running/thinking. Keeping needsMemorySync = true.")
            // The flag stays true so a later call polls the server again.
            appPreferences.setNeedsMemorySync(true)
        } else {
            Log.d("MemoryService", "[SYNC] All memory tasks processed. Setting needsMemorySync = false.")
            appPreferences.setNeedsMemorySync(false)
            
            // If all tasks are done and needsMemorySync is set to false, proactively trigger memory extractions for any pending conversations
            MemoryService.checkAndTriggerPendingExtractionsForAllContacts(context, modelApiClient, appPreferences)
        }

    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        Log.e("MemoryService", "[SYNC] Network/API exception during memory tasks sync. Strictly keeping needsMemorySync = true.", e)
        // Strictly keep needsMemorySync = true when a Network/API exception occurs
        try {
            // A failure while writing the flag is swallowed so the catch block never throws.
            // finally still releases the mutex.
            appPreferences.setNeedsMemorySync(true)
        } catch (e2: Exception) {
            // Ignore
        }
    } finally {
        MemoryService.syncMutex.unlock()
    }
}
