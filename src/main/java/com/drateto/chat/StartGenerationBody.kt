/*
 * Runs one generation attempt: emits Start, launches the timeout watcher, then collects the reply
 * stream through GenerationCollector, with GenerationErrorHandler catching upstream failures. The
 * two Ref flags are shared by all three, so they see the same first-response and error state.
 */
package com.drateto.chat

import java.util.concurrent.CancellationException
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.catch

class StartGenerationBody(
    private val preserveExistingContent: Boolean,
    private val retryCount: Int,
    private val scope: CoroutineScope,
    private val replyGenerator: ReplyGenerator,
    private val chatMessages: String,
    private val contactName: String
) {
    suspend operator fun invoke() {
        // Retries always keep existing content; retryCount 1 forces true whatever was passed.
        val preserveContent = if (retryCount > 0) true else preserveExistingContent
        ReplyRepository.responseFlow.emit(ReplyEvent.Start(false, retryCount > 0, preserveContent))
        var activeTimeoutJob: Job? = null
        try {
            var receivedFirstResponse = Ref.BooleanRef()
            var hasError = Ref.BooleanRef()
            val timeoutJob = scope.launch {
                TimeoutJobBody(receivedFirstResponse).invoke()
            }
            activeTimeoutJob = timeoutJob
            val errorHandler = GenerationErrorHandler(hasError, timeoutJob, retryCount, chatMessages, contactName, replyGenerator, scope)
            replyGenerator.generateReplyStream(chatMessages, contactName) { remaining ->
                ReplyRepository.freeRemainingFlow.value = remaining
            }.catch { error ->
                errorHandler.invoke(this, error)
            }.collect(GenerationCollector(receivedFirstResponse, timeoutJob, hasError, retryCount, chatMessages, contactName, replyGenerator, scope))

            // Emitted only if data arrived and neither error path ran; a stream that ends empty
            // emits nothing here.
            if (!hasError.element && receivedFirstResponse.element) {
                ReplyRepository.responseFlow.emit(ReplyEvent.Completion)
            }
        } catch (e: CancellationException) {
            // Stops the watcher so an abandoned request cannot later report a timeout.
            activeTimeoutJob?.cancel()
            // 正常取消
        }
    }
}
