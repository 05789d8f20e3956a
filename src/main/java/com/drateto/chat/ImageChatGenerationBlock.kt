/*
 * Runs one attempt at a streaming image-chat reply and turns the generator's flow into ReplyEvent
 * emissions on ReplyRepository.responseFlow. It emits Start and then either Data per item plus one
 * Completion, or an Error, or a Retry followed by a new attempt through
 * ReplyRepository.startImageChatGeneration with retryCount + 1. Three flags are shared by the
 * lambdas and the code after collection, and they decide whether a closing Completion is still
 * owed. A 45-second watchdog runs in the same scope beside the collection.
 */
package com.drateto.chat

import android.util.Log
import java.util.concurrent.CancellationException
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.launch

/**
 * retryCount counts earlier attempts. At 0 a retryable failure starts one retry, and at 1 or more
 * any failure ends in Error, so at most two attempts run.
 */
internal class ImageChatGenerationBlock(
    private val isAppend: Boolean,
    private val preserveExistingContent: Boolean,
    private val retryCount: Int,
    private val scope: CoroutineScope,
    private val replyGenerator: ReplyGenerator,
    private val imageBase64: String?,
    private val userMessage: String,
    private val contactName: String,
    private val sessionId: String?,
) {
    suspend operator fun invoke() {
        Log.d("ReplyRepository", "[IMAGE-CHAT] Emitting Start event (isAppend=$isAppend)")
        // Retries keep existing content. With preserveExistingContent false and retryCount 1,
        // Start still carries true, so text from the failed attempt stays.
        val shouldPreserveContent = preserveExistingContent || retryCount > 0
        ReplyRepository.responseFlow.emit(ReplyEvent.Start(isAppend = isAppend, isRetry = retryCount > 0, preserveExistingContent = shouldPreserveContent))

        // These boxes are read and written from the watchdog, catch and collect lambdas and from
        // the check after collection.
        val receivedFirstResponse = Ref.BooleanRef()
        val hasError = Ref.BooleanRef()
        val completionEmitted = Ref.BooleanRef()

        // If nothing arrives within 45 seconds, this cancels ReplyRepository.currentJob and emits
        // a timeout Error. The first item, any error or a cancelled attempt cancels this watchdog.
        val timeoutJob = scope.launch {
            delay(45_000)
            if (!receivedFirstResponse.element) {
                ReplyRepository.currentJob?.cancel()
                ReplyRepository.responseFlow.emit(ReplyEvent.Error(Exception("请求超时，请稍后重试")))
            }
        }

        try {
            replyGenerator.generateImageChatReplyStream(
                imageBase64 = imageBase64,
                userMessage = userMessage,
                contactName = contactName,
                sessionId = sessionId,
                onFreeRemaining = { remaining ->
                    ReplyRepository.freeRemainingFlow.value = remaining
                }
            )
                .catch { throwable ->
                    hasError.element = true
                    timeoutJob.cancel()
                    // A non-retryable throwable, or any throwable on a retry attempt, is final.
                    // Otherwise a Retry notice goes out and a new attempt starts. Because catch
                    // swallows the error, the code after collect still runs, and hasError keeps it
                    // from adding a Completion.
                    if (throwable.isNonRetryableError() || retryCount >= 1) {
                        ReplyRepository.responseFlow.emit(ReplyEvent.Error(throwable))
                    } else {
                        ReplyRepository.responseFlow.emit(ReplyEvent.Retry("AI回复失败，正在重试…"))
                        ReplyRepository.startImageChatGeneration(
                            imageBase64 = imageBase64,
                            userMessage = userMessage,
                            contactName = contactName,
                            replyGenerator = replyGenerator,
                            scope = scope,
                            sessionId = sessionId,
                            isAppend = isAppend,
                            retryCount = retryCount + 1,
                            preserveExistingContent = true
                        )
                    }
                }
                .collect { aiModel ->
                    receivedFirstResponse.element = true
                    // Cancelling again on later items changes nothing, because only the first
                    // arrival matters to the watchdog.
                    timeoutJob.cancel()
                    when (aiModel) {
                        is ErrorModel -> {
                            hasError.element = true
                            // This applies the same rule to an ErrorModel that arrives as a stream
                            // item. On a first attempt a retryable model gives Retry, and on a
                            // second attempt it gives an Error carrying the model's message.
                            if (aiModel.isNonRetryableError() || retryCount >= 1) {
                                ReplyRepository.responseFlow.emit(ReplyEvent.Error(Exception(aiModel.message)))
                            } else {
                                ReplyRepository.responseFlow.emit(ReplyEvent.Retry("AI回复失败，正在重试…"))
                                ReplyRepository.startImageChatGeneration(
                                    imageBase64 = imageBase64,
                                    userMessage = userMessage,
                                    contactName = contactName,
                                    replyGenerator = replyGenerator,
                                    scope = scope,
                                    sessionId = sessionId,
                                    isAppend = isAppend,
                                    retryCount = retryCount + 1,
                                    preserveExistingContent = true
                                )
                            }
                        }
                        is DoneModel -> {
                            ReplyRepository.responseFlow.emit(ReplyEvent.Data(aiModel))
                            // The flag is set before Completion so that the check after collection
                            // does not emit a second one.
                            completionEmitted.element = true
                            ReplyRepository.responseFlow.emit(ReplyEvent.Completion)
                        }
                        else -> {
                            ReplyRepository.responseFlow.emit(ReplyEvent.Data(aiModel))
                        }
                    }
                }
            // This covers streams that end without a DoneModel: if items arrived and no error
            // occurred, Completion is emitted here. An empty stream emits nothing here, so the
            // watchdog is left to fire.
            if (!hasError.element && receivedFirstResponse.element && !completionEmitted.element) {
                ReplyRepository.responseFlow.emit(ReplyEvent.Completion)
            }
        } catch (e: CancellationException) {
            // The watchdog is a separate job in scope. Without this cancel it could still emit its
            // timeout Error after the attempt was cancelled.
            timeoutJob.cancel()
            // A cancelled generation ends quietly without emitting an event.
        }
    }
}
