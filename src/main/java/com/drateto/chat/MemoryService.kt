/*
 * Collects the chat text for a contact's memory extraction and hands memory-task work to
 * package-level functions, always on the IO dispatcher. buildCombinedHistory reads the contact's
 * pending history and any history already sent under its task id, drops new messages whose
 * formatted line already appears there, and adds the rest under a dated separator. The other
 * methods switch to IO and pass their arguments on in the order each top-level function expects.
 * The two mutexes are shared within the module, and no method here locks them.
 */
package com.drateto.chat

import android.content.Context
import android.util.Log
import com.drateto.chat.db.DatabaseHelper
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withContext
import org.json.JSONObject

object MemoryService {
    private const val TAG = "MemoryService"
    private const val EIGHT_HOURS_MS = 8 * 60 * 60 * 1000L
    
    internal val syncMutex = Mutex()
    internal val extractMutex = Mutex()
    
    /**
     * Example: pending "我：你好", new messages Me "你好" and Other "在吗" gives pending, a separator, the
     * current date and time, then only "对方：在吗". With no pending text the result is just the new
     * lines joined by newlines, or "" if there are none.
     */
    suspend fun buildCombinedHistory(
        context: Context,
        contactName: String,
        newMessages: List<com.drateto.chat.WeChatMessage>,
        appPreferences: AppPreferences
    ): String = withContext(Dispatchers.IO) {
        val dbHelper = DatabaseHelper.getInstance(context)
        val contact = dbHelper.getContactByName(contactName)
        
        // The history stored in the database takes precedence over the one in preferences
        val pendingHistoryDbFallback = contact?.pendingMemoryHistory ?: ""
        val pendingHistoryPref = appPreferences.getPendingHistory(contactName).first()
        // A null contact or a blank database value falls back to the preference value.
        val pendingHistory = if (pendingHistoryDbFallback.isNotBlank()) pendingHistoryDbFallback else pendingHistoryPref

        val taskId = contact?.memoryTaskId
        // Sending history is stored under the task id, so it is read only while the contact has a
        // task.
        val sendingHistory = if (!taskId.isNullOrBlank()) {
            appPreferences.getSendingHistory(taskId).first()
        } else ""

        // Lines already pending or in flight are not sent again
        val existingTexts = (pendingHistory + "\n" + sendingHistory).lines()
            .map { it.trim() }
            .filter { it.isNotBlank() }
            .toSet()

        val combinedHistoryBuilder = StringBuilder()
        val messagesToSend = mutableListOf<String>()
        
        // With Locale.CHINA the weekday in the "EEE" pattern is formatted in Chinese. The header
        // uses the call's time, not the message times.
        val dateFormat = SimpleDateFormat("MM.dd EEE", Locale.CHINA)
        val timeFormat = SimpleDateFormat("HH:mm", Locale.CHINA)
        val now = Date()
        val currentDate = dateFormat.format(now)

        val currentTimeString = timeFormat.format(now)

        // Lines are only checked against stored history. Two identical messages in the same batch
        // are both kept.
        newMessages.forEach { msg ->
            val formatted = when (msg.role) {
                "Me" -> "我：${msg.content}"
                "Other" -> "对方：${msg.content}"
                else -> null
            }
            if (formatted != null) {
                val notExists = !existingTexts.contains(formatted.trim())
                if (notExists) {
                    messagesToSend.add(formatted)
                }
            }
        }

        // Returning early avoids adding a dated separator with nothing under it.
        if (messagesToSend.isEmpty() && pendingHistory.isNotBlank()) {
            return@withContext pendingHistory
        }

        // The separator and timestamp go in only when there is earlier pending text to separate
        // from.
        if (pendingHistory.isNotBlank()) {
            combinedHistoryBuilder.append(pendingHistory.trimEnd())
            combinedHistoryBuilder.append("\n\n------------------------------------------------\n\n")
            combinedHistoryBuilder.append("$currentDate\n$currentTimeString\n\n")
        }

        combinedHistoryBuilder.append(messagesToSend.joinToString("\n"))
        return@withContext combinedHistoryBuilder.toString().trim()
    }

    suspend fun checkGatingConditions(
        context: Context,
        contactName: String,
        combinedHistoryText: String,
        appPreferences: AppPreferences
    ): Boolean = withContext(Dispatchers.IO) {
        Log.d(TAG, "checkGatingConditions: contactName=$contactName")
        // The package-level function takes its arguments in a different order. The result is
        // logged before it is returned.
        var shouldSend = com.drateto.chat.checkGatingConditions(context, contactName, appPreferences, combinedHistoryText)
        Log.d(TAG, "checkGatingConditions: result=$shouldSend for $contactName")
        return@withContext shouldSend
    }

    suspend fun mergeMemoryResult(
        context: Context,
        contactName: String,
        taskId: String?,
        data: JSONObject,
        appPreferences: AppPreferences
    ): Int = withContext(Dispatchers.IO) {
        Log.d(TAG, "mergeMemoryResult: calling mergeTaskResult for $contactName, taskId=$taskId")
        // The Int returned is whatever the merge action's merge() produces.
        MergeMemoryResultAction(contactName, taskId, context, data, appPreferences).merge()
    }

    suspend fun handleMemoryFailure(
        context: Context,
        contactName: String,
        taskId: String,
        appPreferences: AppPreferences
    ): Int = withContext(Dispatchers.IO) {
        return@withContext handleMemoryFailureRollback(contactName, taskId, context, appPreferences)
    }

    suspend fun syncMemoryTasksIfNeeded(
        context: Context,
        modelApiClient: ModelApiClient,
        appPreferences: AppPreferences
    ): Unit = withContext(Dispatchers.IO) {
        com.drateto.chat.syncMemoryTasksIfNeeded(appPreferences, modelApiClient, context)
    }

    suspend fun retriggerMemoryExtraction(
        context: Context,
        contactName: String,
        modelApiClient: ModelApiClient,
        appPreferences: AppPreferences
    ): Unit = withContext(Dispatchers.IO) {
        com.drateto.chat.retriggerMemoryExtraction(context, contactName, appPreferences, modelApiClient)
    }

    suspend fun checkAndTriggerPendingExtractionsForAllContacts(
        context: Context,
        modelApiClient: ModelApiClient,
        appPreferences: AppPreferences
    ): Unit = withContext(Dispatchers.IO) {
        com.drateto.chat.checkAndTriggerPendingExtractionsForAllContacts(context, appPreferences, modelApiClient)
    }

    /**
     * Returns at once without suspending. The sync runs in the caller's scope, so cancelling that
     * scope stops it, and its failures go to that scope's handling.
     */
    fun checkAndPollPendingTasks(
        context: Context,
        scope: CoroutineScope,
        modelApiClient: ModelApiClient,
        appPreferences: AppPreferences
    ) {
        scope.launch(Dispatchers.IO) {
            syncMemoryTasksIfNeeded(context, modelApiClient, appPreferences)
        }
    }
}
