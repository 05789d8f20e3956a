/*
 * Receives each ReplyModel from the reply stream and forwards it to ReplyRepository.responseFlow
 * as ReplyEvents. Any first emission sets the shared first-response flag and cancels the timeout
 * job. Error models either restart generation or end in an Error event.
 */
package com.drateto.chat

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.FlowCollector

class GenerationCollector(
    private val receivedFirstResponse: Ref.BooleanRef,
    private val timeoutJob: Job,
    private val hasError: Ref.BooleanRef,
    private val retryCount: Int,
    private val chatMessages: String,
    private val contactName: String,
    private val replyGenerator: ReplyGenerator,
    private val scope: CoroutineScope
) : FlowCollector<ReplyModel> {
    override suspend fun emit(value: ReplyModel) {
        receivedFirstResponse.element = true
        timeoutJob.cancel()
        when (value) {
            is ErrorModel -> {
                hasError.element = true
                // Because of retryCount < 1 there is at most one retry: attempt 0 restarts as
                // attempt 1, and an error there goes to the Error branch. hasError set above stops
                // StartGenerationBody from emitting its own Completion.
                if (!isNonRetryableError(value) && retryCount < 1) {
                    ReplyRepository.responseFlow.emit(ReplyEvent.Retry("AI回复失败，正在重试…"))
                    ReplyRepository.startGeneration(chatMessages, contactName, replyGenerator, scope, retryCount + 1, true)
                } else {
                    ReplyRepository.responseFlow.emit(ReplyEvent.Error(Exception(value.message)))
                }
            }
            is DoneModel -> {
                // Done is forwarded as data before Completion, so subscribers get the final
                // content first.
                ReplyRepository.responseFlow.emit(ReplyEvent.Data(value))
                ReplyRepository.responseFlow.emit(ReplyEvent.Completion)
            }
            else -> ReplyRepository.responseFlow.emit(ReplyEvent.Data(value))
        }
    }
}
