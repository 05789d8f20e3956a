package com.drateto.chat

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.delay

class TimeoutJobBody(private val receivedFirstResponse: Ref.BooleanRef) {
    // Cancels the running request if no response arrived within 45 seconds
    suspend operator fun invoke() {
        // The flag check means a timer that was never cancelled still cannot report a timeout
        // after an item arrived.
        delay(45000)
        if (!receivedFirstResponse.element) {
            ReplyRepository.currentJob?.cancel()
            ReplyRepository.responseFlow.emit(ReplyEvent.Error(Exception("请求超时，请稍后重试")))
        }
    }
}
