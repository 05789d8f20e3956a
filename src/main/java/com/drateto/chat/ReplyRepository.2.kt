package com.drateto.chat

import android.content.Context
import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

object ReplyRepository {
    /**
     * Late subscribers get up to the 100 most recent events. Another 100 can be buffered for slow
     * subscribers before emit suspends.
     */
    val responseFlow = MutableSharedFlow<ReplyEvent>(
        replay = 100,
        extraBufferCapacity = 100
    )

    /**
     * Set back to null on every clear, so a new generation starts with no leftover value.
     */
    val freeRemainingFlow = MutableStateFlow<String?>(null)

    private var currentJob: Job? = null
    
    // Storage for regeneration
    private sealed class GenerationRequest {
        data class Text(val chatMessages: String, val contactName: String) : GenerationRequest()
        data class Image(
            val originalImageBase64: String?,
            val userMessage: String,
            val contactName: String,
            val sessionId: String?,
            val isAppend: Boolean
        ) : GenerationRequest()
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
     * Holds only the most recent request. Every start call overwrites it, and only
     * clear(resetLastRequest = true) sets it back to null.
     */
    private var lastRequest: GenerationRequest? = null

    /**
     * Clear all buffered content and cancel ongoing tasks.
     */
    fun clear(resetLastRequest: Boolean = false) {
        // Only one generation feeds responseFlow at a time, so the previous job is cancelled
        // before anything is reset.
        currentJob?.cancel()
        currentJob = null
        // Dropping the replay cache keeps a collector that subscribes later from receiving events
        // left over from the previous generation.
        responseFlow.resetReplayCache()
        freeRemainingFlow.value = null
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
        lastRequest = GenerationRequest.Text(chatMessages, contactName)
        // Passing false keeps the request stored just above, so regenerate can still replay it
        // after this clear.
        clear(resetLastRequest = false)
        currentJob =
                scope.launch {
                    // regenerate passes true, so no leading status event is emitted and the
                    // generator's own events come first.
                    if (!preserveExistingContent) {
                        responseFlow.emit(ReplyEvent.Status("正在处理..."))
                    }
                    // On retry, the replay cache is dropped again so partial output from the
                    // timed-out attempt is not replayed alongside the new attempt.
                    replyGenerator.generateReply(
                            chatMessages,
                            contactName,
                            retryCount,
                            onRetry = {
                                responseFlow.resetReplayCache()
                                responseFlow.emit(ReplyEvent.Status("API响应超时，重试中..."))
                            }
                    ).collect { event ->
                        responseFlow.emit(event)
                    }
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
        currentJob =
                scope.launch {
                    if (!preserveExistingContent) {
                        responseFlow.emit(
                            if (isAppend) ReplyEvent.Status("正在追加消息...") else ReplyEvent.Status("正在识图...")
                        )
                    }
                    replyGenerator.generateReplyFromImage(imageBase64, userMessage, contactName, sessionId, isAppend, retryCount)
                            .collect { event ->
                                responseFlow.emit(event)
                            }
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
        preserveExistingContent: Boolean = false
    ) {
        lastRequest = GenerationRequest.V2(messages, contactName, scene, stage, shouldUpdateMemory)
        clear(resetLastRequest = false)
        currentJob =
                scope.launch {
                    if (!preserveExistingContent) {
                        responseFlow.emit(ReplyEvent.Status("正在处理 V2 分析..."))
                    }
                    replyGenerator.generateReplyV2(context, messages, contactName, scene, stage, shouldUpdateMemory, conversationSummary, retryCount)
                        .collect { event ->
                            responseFlow.emit(event)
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
        lastRequest = GenerationRequest.DirectSession(imageBase64, scene, stage)
        clear(resetLastRequest = false)
        currentJob =
                scope.launch {
                    if (!preserveExistingContent) {
                        responseFlow.emit(ReplyEvent.Status("正在识别对话并生成回复..."))
                    }
                    
                    replyGenerator.generateSuggestionsV2(
                        imageBase64, 
                        scene, 
                        stage,
                        retryCount
                    ).collect { event ->
                        responseFlow.emit(event)
                    }
                }
    }

    /**
     * Re-runs the stored request with the default retryCount of 0. For V2, conversationSummary is
     * not stored, so its default empty value is used.
     */
    fun regenerate(replyGenerator: ReplyGenerator, scope: CoroutineScope, context: Context) {
        when (val req = lastRequest) {
            is GenerationRequest.Text -> startGeneration(req.chatMessages, req.contactName, replyGenerator, scope, preserveExistingContent = true)
            is GenerationRequest.Image -> startImageChatGeneration(req.originalImageBase64, req.userMessage, req.contactName, replyGenerator, scope, req.sessionId, req.isAppend, preserveExistingContent = true)
            is GenerationRequest.V2 -> startV2Generation(context, req.messages, req.contactName, req.scene, req.stage, req.shouldUpdateMemory, replyGenerator, scope, preserveExistingContent = true)
            is GenerationRequest.DirectSession -> startDirectSessionGeneration(context, req.imageBase64, req.scene, req.stage, replyGenerator, scope, preserveExistingContent = true)
            // Nothing has been requested since start, or the last clear reset the request, so no
            // job is launched.
            null -> Log.w("ReplyRepository", "Regenerate called without last request")
        }
    }

    fun hasLastRequest(): Boolean = lastRequest != null

    /**
     * Returns its argument unchanged, so only an explicit true from the caller discards
     * lastRequest.
     */
    internal fun shouldResetLastRequestAfterClear(resetLastRequest: Boolean): Boolean {
        return resetLastRequest
    }
}
