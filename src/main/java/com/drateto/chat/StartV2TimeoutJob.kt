package com.drateto.chat

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.delay

class StartV2TimeoutJob(
    private val receivedFirstResponse: Ref.BooleanRef
) {
    suspend operator fun invoke() {
        // Give up on the request if no response has arrived within 45 seconds
        delay(45_000L)
        // Checked after the delay, so any response within 45 seconds suppresses the timeout Error.
        if (!receivedFirstResponse.element) {
            ReplyRepository.currentJob?.cancel()
            ReplyRepository.responseFlow.emit(ReplyEvent.Error(Exception("请求超时，请稍后重试")))
        }
    }
}
