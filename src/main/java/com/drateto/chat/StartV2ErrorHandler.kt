/*
 * Handles a thrown failure the same way StartV2Collector handles an ErrorModel. It sets hasError
 * and cancels the timeout job. It then either emits the Throwable as an Error event, or emits
 * Retry and restarts generation with retryCount plus one.
 */
package com.drateto.chat

import android.content.Context
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

class StartV2ErrorHandler(
    private val hasError: Ref.BooleanRef,
    private val timeoutJob: Job,
    private val retryCount: Int,
    private val context: Context,
    private val messages: List<WeChatMessage>,
    private val contactName: String,
    private val scene: String,
    private val stage: String,
    private val shouldUpdateMemory: Boolean,
    private val replyGenerator: ReplyGenerator,
    private val scope: CoroutineScope,
    private val conversationSummary: String
) {
    suspend operator fun invoke(e: Throwable) {
        hasError.element = true
        // This handler does not set receivedFirstResponse, so cancelling here is what stops the
        // timeout from emitting a second Error.
        timeoutJob.cancel()
        // Only one automatic retry is attempted, and none for non-retryable errors
        if (e.isNonRetryableError() || retryCount >= 1) {
            // The original Throwable is passed on as it is, not wrapped in a new Exception.
            ReplyRepository.responseFlow.emit(ReplyEvent.Error(e))
        } else {
            ReplyRepository.responseFlow.emit(ReplyEvent.Retry("AI回复失败，正在重试…"))
            ReplyRepository.startV2Generation(
                context, messages, contactName, scene, stage,
                shouldUpdateMemory, replyGenerator, scope, conversationSummary,
                retryCount + 1, isRetry = true
            )
        }
    }
}
