/*
 * Forwards each ReplyModel from a generation flow to ReplyRepository.responseFlow as ReplyEvents,
 * and decides whether an ErrorModel ends the request or restarts it. The Ref.BooleanRef flags and
 * the timeout job are shared with the code that created this collector, so any change made here is
 * visible there. A retry calls startV2Generation again with the same inputs and retryCount plus
 * one.
 */
package com.drateto.chat

import android.content.Context
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.FlowCollector

class StartV2Collector(
    private val receivedFirstResponse: Ref.BooleanRef,
    private val timeoutJob: Job,
    private val hasError: Ref.BooleanRef,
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
) : FlowCollector<ReplyModel> {

    override suspend fun emit(value: ReplyModel) {
        // Any value counts as the first response, including an error. Setting this flag and
        // stopping the timeout prevents a separate timeout Error.
        receivedFirstResponse.element = true
        timeoutJob.cancel()
        when (value) {
            is ErrorModel -> {
                hasError.element = true
                // Only one automatic retry is attempted, and none for non-retryable errors
                if (value.isNonRetryableError() || retryCount >= 1) {
                    ReplyRepository.responseFlow.emit(ReplyEvent.Error(Exception(value.message)))
                } else {
                    ReplyRepository.responseFlow.emit(ReplyEvent.Retry("AI回复失败，正在重试…"))
                    // With retryCount 0, this retries with 1. If that attempt also fails,
                    // retryCount is 1, so the failure is emitted as an Error.
                    ReplyRepository.startV2Generation(
                        context, messages, contactName, scene, stage,
                        shouldUpdateMemory, replyGenerator, scope, conversationSummary,
                        retryCount + 1, isRetry = true
                    )
                }
            }
            else -> {
                ReplyRepository.responseFlow.emit(ReplyEvent.Data(value))
                if (value is DoneModel) {
                    ReplyRepository.responseFlow.emit(ReplyEvent.Completion)
                }
            }
        }
    }
}
