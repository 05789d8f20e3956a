/*
 * Acts as the catch operator body for a Throwable thrown by the reply stream and applies the same
 * one-retry rule as GenerationCollector. It sets the shared error flag and cancels the timeout,
 * then either emits Retry and restarts generation or emits Error.
 */
package com.drateto.chat

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.FlowCollector

class GenerationErrorHandler(
    private val hasError: Ref.BooleanRef,
    private val timeoutJob: Job,
    private val retryCount: Int,
    private val chatMessages: String,
    private val contactName: String,
    private val replyGenerator: ReplyGenerator,
    private val scope: CoroutineScope
) {
    suspend operator fun invoke(collector: FlowCollector<ReplyModel>, error: Throwable) {
        hasError.element = true
        timeoutJob.cancel()
        if (!isNonRetryableError(error) && retryCount < 1) {
            ReplyRepository.responseFlow.emit(ReplyEvent.Retry("AI回复失败，正在重试…"))
            ReplyRepository.startGeneration(chatMessages, contactName, replyGenerator, scope, retryCount + 1, true)
        } else {
            ReplyRepository.responseFlow.emit(ReplyEvent.Error(error))
        }
    }
}
