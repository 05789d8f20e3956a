/*
 * ReplyRepository is a single shared holder that runs one reply-generation coroutine at a time and
 * publishes its events to UI collectors through shared flows. Each of the four start methods
 * follows the same order: it records its arguments as the last request, calls clear to cancel the
 * previous job and drop buffered events, then launches the new job into currentJob. regenerate
 * replays the recorded request with existing content preserved. The V2 path builds a prompt from
 * the stored contact profile, memories, summary and chat messages, then collects a server stream.
 * The top-level functions decide whether an error should not be retried, using a 4xx code or
 * keywords in the text.
 */
package com.drateto.chat

import android.content.Context
import android.util.Log
import com.drateto.chat.db.DatabaseHelper
import com.drateto.chat.db.DbContact
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

object ReplyRepository {
    /**
     * Late subscribers get up to 100 past events of the current generation, and emitters can run
     * 100 events ahead of slow collectors before emit suspends. clear resets the replay cache so a
     * new generation never replays the old one's output.
     */
    val responseFlow = MutableSharedFlow<ReplyEvent>(
        replay = 100,
        extraBufferCapacity = 100
    )

    /**
     * Holds the last remaining-quota string the server reported during a V2 stream. It is null
     * until the server reports one, and clear sets it back to null.
     */
    val freeRemainingFlow = MutableStateFlow<String?>(null)

    /**
     * Each start method cancels this job through clear before storing its own, so the previous
     * generation is stopped before the next begins.
     */
    internal var currentJob: Job? = null
    
    // Storage for regeneration
    private sealed class GenerationRequest {
        /**
         * Each subclass keeps only the arguments regenerate passes back. Retry counts are not
         * stored, so a regeneration always starts at retryCount 0.
         */
        data class Text(val chatMessages: String, val contactName: String) : GenerationRequest()
        data class Image(
            val originalImageBase64: String?,
            val userMessage: String,
            val contactName: String,
            val sessionId: String?,
            val isAppend: Boolean
        ) : GenerationRequest()
        /**
         * conversationSummary is not stored here, so a regenerated V2 request runs with an empty
         * summary.
         */
        data class V2(
            val messages: List<WeChatMessage>,
            val contactName: String,
            val scene: String,
            val stage: String,
            val shouldUpdateMemory: Boolean
        ) : GenerationRequest()
        data class DirectSession(
            val imageBase64: String,
            val scene: String,
            val stage: String
        ) : GenerationRequest()
    }
    /**
     * Every start method sets this before calling clear(false), so it survives the clear that
     * follows.
     */
    private var lastRequest: GenerationRequest? = null

    /**
     * Clear all buffered content and cancel ongoing tasks.
     */
    fun clear(resetLastRequest: Boolean = false) {
        currentJob?.cancel()
        currentJob = null
        // Drops replayed events so subscribers do not see the cancelled generation's output.
        responseFlow.resetReplayCache()
        freeRemainingFlow.value = null
        // The start methods pass false, so only an explicit clear(true) forgets the request that
        // regenerate would replay.
        if (shouldResetLastRequestAfterClear(resetLastRequest)) {
            lastRequest = null
        }
    }

    fun startGeneration(
        chatMessages: String,
        contactName: String,
        replyGenerator: ReplyGenerator,
        scope: CoroutineScope,
        retryCount: Int = 0,
        preserveExistingContent: Boolean = false
    ) {
        // This must be assigned before clear, which keeps it because the flag is false.
        lastRequest = GenerationRequest.Text(chatMessages, contactName)
        clear(resetLastRequest = false)
        currentJob = scope.launch {
            StartGenerationBody(preserveExistingContent, retryCount, scope, replyGenerator, chatMessages, contactName)()
        }
    }

    fun startImageChatGeneration(
        imageBase64: String?,
        userMessage: String,
        contactName: String,
        replyGenerator: ReplyGenerator,
        scope: CoroutineScope,
        sessionId: String? = null,
        isAppend: Boolean = false,
        retryCount: Int = 0,
        preserveExistingContent: Boolean = false
    ) {
        lastRequest = GenerationRequest.Image(imageBase64, userMessage, contactName, sessionId, isAppend)
        clear(resetLastRequest = false)
        Log.d("ReplyRepository", "[IMAGE-CHAT] Starting image chat generation for contact: $contactName, isAppend: $isAppend, sessionId: $sessionId")
        currentJob = scope.launch {
            ImageChatGenerationBlock(
                isAppend, preserveExistingContent, retryCount, scope, replyGenerator,
                imageBase64, userMessage, contactName, sessionId
            )()
        }
    }

    fun startV2Generation(
        context: Context,
        messages: List<WeChatMessage>,
        contactName: String,
        scene: String,
        stage: String,
        shouldUpdateMemory: Boolean,
        replyGenerator: ReplyGenerator,
        scope: CoroutineScope,
        conversationSummary: String = "",
        retryCount: Int = 0,
        preserveExistingContent: Boolean = false,
        isRetry: Boolean = false
    ) {
        lastRequest = GenerationRequest.V2(messages, contactName, scene, stage, shouldUpdateMemory)
        clear(resetLastRequest = false)
        currentJob = scope.launch {
            // A retry always keeps the panel's existing content, even when the caller did not ask
            // for it.
            val preserveExisting = preserveExistingContent || retryCount > 0
            responseFlow.emit(ReplyEvent.Start(false, isRetry || retryCount > 0, preserveExisting))
            // The conversation header event is skipped only when both the name and the summary are
            // blank.
            if (contactName.isNotBlank() || conversationSummary.isNotBlank()) {
                responseFlow.emit(ReplyEvent.Data(ConversationModel(contactName, conversationSummary)))
            }

            // Mutable flags shared by reference with the collector and the error handler, so their
            // writes are visible to the completion check after collect returns.
            val isStreamReceived = Ref.BooleanRef()
            val isError = Ref.BooleanRef()

            // Finishes the generation if the stream never delivers anything
            val timeoutJob = launch {
                delay(120_000L)
                if (!isStreamReceived.element) responseFlow.emit(ReplyEvent.Completion)
            }
            try {
                MemoryService.syncMemoryTasksIfNeeded(context, ModelApiClient(), replyGenerator.appPreferences)

                val reader = DatabaseHelper.getInstance(context)
                val isoTimestamp = reader.getIso8601Timestamp()

                // 1. Load Contact Profile from reader
                val contactRaw = reader.getContactByName(contactName)
                // An unknown contact gets an id such as "u_<current millis>_<random 1000–9999>".
                // Memories and the summary are looked up by this id even when the contact is not
                // saved.
                val contactId = contactRaw?.contactId ?: "u_${System.currentTimeMillis()}_${(1000..9999).random()}"
                var activeContact = contactRaw
                if (activeContact == null) {
                    activeContact = DbContact(
                        contactId = contactId,
                        name = contactName,
                        createdAt = isoTimestamp,
                        updatedAt = isoTimestamp
                    )
                    // Only persist the new contact when memory updates are enabled
                    if (shouldUpdateMemory) {
                        reader.saveContact(activeContact)
                    }
                }
                val memories = reader.getMemoriesForContact(contactId)
                val summary = reader.getSummaryForContact(contactId)

                // 2. Build History Text
                val historyText = java.lang.StringBuilder()
                // Only the roles "Me" and "Other" become lines, prefixed with the labels for "me"
                // and "the other party". Messages with any other role are left out of the history.
                messages.forEach { msg ->
                    if (msg.role == "Me") historyText.append("我: ${msg.content}\n")
                    else if (msg.role == "Other") historyText.append("对方: ${msg.content}\n")
                }
                val historyContent = historyText.toString()

                // 3. Construct User Profile
                val userGender = replyGenerator.appPreferences.userGender.first()
                // The timestamp uses the device's default time zone.
                val timeStr = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(Date())
                val profileSB = java.lang.StringBuilder()
                profileSB.append("【用户信息】当前用户的性别是${userGender}，目前系统的时间是$timeStr\n")
                profileSB.append("# 联系人基本档案与记忆\n")
                // Each optional field is appended only when it is non-null and non-blank. For
                // example, a contact with only gender "女" gets its name, then "，性别为女", then the
                // closing "。".
                profileSB.append("【基本信息】对方姓名是${activeContact.name}")
                activeContact.nickname?.let { if (it.isNotBlank()) profileSB.append("，备注为$it") }
                activeContact.gender?.let { if (it.isNotBlank()) profileSB.append("，性别为$it") }
                activeContact.age?.let { if (it.isNotBlank()) profileSB.append("，年龄为${it}岁") }
                activeContact.birthday?.let { if (it.isNotBlank()) profileSB.append("，生日是$it") }
                activeContact.zodiac?.let { if (it.isNotBlank()) profileSB.append("，星座为$it") }
                activeContact.mbti?.let { if (it.isNotBlank()) profileSB.append("，MBTI是$it") }
                activeContact.occupation?.let { if (it.isNotBlank()) profileSB.append("，职业是$it") }
                activeContact.city?.let { if (it.isNotBlank()) profileSB.append("，居住在$it") }
                profileSB.append("。\n")

                // The placeholder "未设置" ("not set") counts as empty. The relationship section is
                // written only if at least one of the two values remains.
                val r = activeContact.relationship?.takeIf { it != "未设置" && it.isNotBlank() }
                val g = activeContact.socialGoal?.takeIf { it != "未设置" && it.isNotBlank() }
                if (r != null || g != null) {
                    profileSB.append("【关系状态】")
                    if (r != null) profileSB.append("当前关系：$r。")
                    if (g != null) profileSB.append("社交目标：$g。")
                    profileSB.append("\n")
                }
                if (memories.isNotEmpty()) {
                    profileSB.append("【长期记忆】\n")
                    // Memories are numbered from 1, in the order the database helper returns them.
                    memories.forEachIndexed { i, m ->
                        profileSB.append("${i+1}. ${m.content}\n")
                    }
                }
                summary?.let {
                    if (!it.summaryContent.isNullOrBlank())
                        profileSB.append("【近期动态】${it.summaryContent}\n")
                }
                profileSB.append("# 当前聊天记录\n")
                profileSB.append(historyContent)
                val currentContactContent = profileSB.toString()

                val localClientId = replyGenerator.appPreferences.deviceId

                if (shouldUpdateMemory) {
                    replyGenerator.performBackgroundMemoryExtraction(context, contactName, messages)
                }

                // The callback keeps freeRemainingFlow updated whenever the server reports a
                // remaining quota.
                val flow = replyGenerator.generateV2ReplyStream(
                    context,
                    localClientId,
                    currentContactContent,
                    scene,
                    stage,
                    contactName
                ) { serverRemaining ->
                    freeRemainingFlow.value = serverRemaining
                }

                // A stream error or an error line retries once unless it is non-retryable; every
                // other model is passed on to the panel.
                flow.catch {
                    StartV2ErrorHandler(
                        isError, timeoutJob, retryCount, context, messages, contactName, scene, stage,
                        shouldUpdateMemory, replyGenerator, scope, conversationSummary
                    )(it)
                }.collect(
                    StartV2Collector(
                        isStreamReceived, timeoutJob, isError, retryCount, context, messages, contactName,
                        scene, stage, shouldUpdateMemory, replyGenerator, scope, conversationSummary
                    )
                )

                // If the stream ends without data and no error was flagged, no Completion is
                // emitted here. Only the timeout job can emit one, 120 seconds after start.
                if (!isError.element && isStreamReceived.element) {
                    responseFlow.emit(ReplyEvent.Completion)
                    // The contact's last chat time is only updated after a successful stream, in a
                    // separate coroutine.
                    scope.launch { StartV2ChatTimeUpdater(reader, contactId)() }
                }
            } catch (e: CancellationException) {
                // Cancelled generation ends quietly
            }
        }
    }

    fun startDirectSessionGeneration(
        context: Context,
        imageBase64: String,
        scene: String,
        stage: String,
        replyGenerator: ReplyGenerator,
        scope: CoroutineScope,
        retryCount: Int = 0,
        preserveExistingContent: Boolean = false
    ) {
        // Follows the same record, clear, launch order as the other start methods. The work itself
        // happens in directSessionGeneration.
        lastRequest = GenerationRequest.DirectSession(imageBase64, scene, stage)
        clear(resetLastRequest = false)
        currentJob = scope.launch {
            directSessionGeneration(context, imageBase64, scene, stage, replyGenerator, retryCount, preserveExistingContent)
        }
    }

    /**
     * Replays the recorded request with preserveExistingContent set to true. A V2 replay passes no
     * isRetry flag and no summary.
     */
    fun regenerate(replyGenerator: ReplyGenerator, scope: CoroutineScope, context: Context) {
        when (val req = lastRequest) {
            is GenerationRequest.Text -> startGeneration(req.chatMessages, req.contactName, replyGenerator, scope, preserveExistingContent = true)
            is GenerationRequest.Image -> startImageChatGeneration(req.originalImageBase64, req.userMessage, req.contactName, replyGenerator, scope, req.sessionId, req.isAppend, preserveExistingContent = true)
            is GenerationRequest.V2 -> startV2Generation(context, req.messages, req.contactName, req.scene, req.stage, req.shouldUpdateMemory, replyGenerator, scope, preserveExistingContent = true)
            is GenerationRequest.DirectSession -> startDirectSessionGeneration(context, req.imageBase64, req.scene, req.stage, replyGenerator, scope, preserveExistingContent = true)
            null -> Log.w("ReplyRepository", "Regenerate called without last request")
        }
    }

    fun hasLastRequest(): Boolean = lastRequest != null

    /**
     * Returns the flag unchanged. It is the only condition clear checks before forgetting
     * lastRequest.
     */
    internal fun shouldResetLastRequestAfterClear(resetLastRequest: Boolean): Boolean {
        return resetLastRequest
    }

    /** Records which option (1-based id) was used for a history record. */
    suspend fun recordOptionUse(appPreferences: AppPreferences, historyRequestId: Long, optionId: Int) {
        // Converts the 1-based option id to a 0-based index, so option 1 is stored as index 0.
        selectHistoryOption(appPreferences, historyRequestId, optionId - 1)
    }
}

/**
 * An ApiException with a 400–499 code is non-retryable at once. Any other throwable falls back to
 * its message text, and a null message means it is retryable.
 */
fun isNonRetryableError(throwable: Throwable): Boolean {
  val apiException = throwable as? ModelApiClient.ApiException
  if (apiException != null && apiException.code in 400..499) {
    return true
  }
  return isNonRetryableErrorText(throwable.message ?: return false)
}

/**
 * Checks the same rule on an error model from the stream: a 4xx code first, then the message text.
 */
fun isNonRetryableError(model: ErrorModel): Boolean {
  if (model.code in 400..499) {
    return true
  }
  return isNonRetryableErrorText(model.message)
}

private fun isNonRetryableErrorText(raw: String): Boolean {
  // Codes and keywords are matched as plain substrings of the lowercased text. For example, "HTTP
  // 429 Too Many Requests" matches "429", and "Quota exceeded" matches "quota".
  val text = raw.lowercase()
  val codes = listOf("401", "402", "403", "404", "405", "409", "410", "422", "429")
  if (codes.any { text.contains(it) }) {
    return true
  }
  // Lowercasing only affects the Latin keywords; the Chinese ones match as written.
  val keywords =
      listOf(
          "unauthorized",
          "forbidden",
          "quota",
          "payment",
          "license",
          "未登录",
          "额度",
          "用尽",
          "已满",
          "无效",
          "过期",
          "卡密",
          "激活码",
          "权限",
      )
  return keywords.any { text.contains(it) }
}

/**
 * Both extension functions get distinct JVM names because they would otherwise clash with the
 * top-level overloads, which take the same single parameter.
 */
@JvmName("isNonRetryableThrowable")
fun Throwable.isNonRetryableError(): Boolean = isNonRetryableError(this)

@JvmName("isNonRetryableErrorModel")
fun ErrorModel.isNonRetryableError(): Boolean = isNonRetryableError(this)
