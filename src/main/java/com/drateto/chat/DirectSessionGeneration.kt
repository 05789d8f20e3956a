/*
 * Runs one image-based reply request and reports its progress as ReplyEvent values on
 * ReplyRepository.responseFlow: a Start event first, then one Data event per streamed reply, and
 * Completion only when the stream ends with at least one item and no error. A 45-second watchdog
 * coroutine runs alongside the collection. Both a thrown stream error and an ErrorModel item lead
 * to one retry through ReplyRepository.startDirectSessionGeneration with retryCount raised by one,
 * so a second failure is reported as Error.
 */
package com.drateto.chat

import android.content.Context
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

internal suspend fun CoroutineScope.directSessionGeneration(
    context: Context,
    imageBase64: String,
    scene: String,
    stage: String,
    replyGenerator: ReplyGenerator,
    retryCount: Int = 0,
    preserveExistingContent: Boolean = false
) {
    // Any retry forces preservation, so retryCount 1 gives true even when the caller passed false.
    val resetSessionContent = preserveExistingContent || retryCount > 0
    ReplyRepository.responseFlow.emit(
        ReplyEvent.Start(
            isAppend = false,
            isRetry = retryCount > 0,
            preserveExistingContent = resetSessionContent
        )
    )
    var receivedFirstResponse = false
    var hasError = false

    // Launched in the caller's scope so it runs while collection suspends. The first item or a
    // stream error cancels it; otherwise it cancels ReplyRepository.currentJob after 45 seconds
    // and reports a timeout.
    val timeoutJob = launch {
        delay(45_000)  // 45 秒超时
        if (!receivedFirstResponse) {
            ReplyRepository.currentJob?.cancel()
            ReplyRepository.responseFlow.emit(ReplyEvent.Error(Exception("请求超时，请稍后重试")))
        }
    }

    try {
        val uuid = replyGenerator.appPreferences.deviceId
        val gender = replyGenerator.appPreferences.userGender.first()
        val systemInfo =
            "【用户信息】当前用户的性别是$gender，目前系统的时间是${SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(Date())}\n"

        val replyFlow = replyGenerator.generateV2ReplyStream(
            context,
            uuid,
            systemInfo,
            scene,
            stage,
            "未知",
            imageBase64,
            null,
            onFreeRemaining = { n -> ReplyRepository.freeRemainingFlow.value = n }
        )
        replyFlow.catch { throwable ->
            hasError = true
            // 流出错时，取消超时任务，然后重试或发送错误事件
            timeoutJob.cancel()
            // A retry happens only for a retryable error on the first attempt; with retryCount 1
            // the error is final.
            if (isNonRetryableError(throwable) || retryCount >= 1) {
                ReplyRepository.responseFlow.emit(ReplyEvent.Error(throwable))
            } else {
                ReplyRepository.responseFlow.emit(ReplyEvent.Retry("AI回复失败，正在重试…"))
                ReplyRepository.startDirectSessionGeneration(
                    context, imageBase64, scene, stage, replyGenerator, this@directSessionGeneration,
                    retryCount = retryCount + 1, preserveExistingContent = true
                )
            }
        }.collect(object : FlowCollector<ReplyModel> {
            override suspend fun emit(value: ReplyModel) {
                receivedFirstResponse = true
                timeoutJob.cancel()
                if (value is ErrorModel) {
                    hasError = true
                    if (!isNonRetryableError(value) && retryCount < 1) {
                        ReplyRepository.responseFlow.emit(ReplyEvent.Retry("AI回复失败，正在重试…"))
                        ReplyRepository.startDirectSessionGeneration(
                            context, imageBase64, scene, stage, replyGenerator, this@directSessionGeneration,
                            retryCount = retryCount + 1, preserveExistingContent = true
                        )
                        // Returning here skips the Error event, so the Retry event stands for this
                        // failure.
                        return
                    }
                    ReplyRepository.responseFlow.emit(ReplyEvent.Error(Exception(value.message)))
                } else {
                    ReplyRepository.responseFlow.emit(ReplyEvent.Data(value))
                }
            }
        })
        // A stream that ends empty emits nothing here, and only the still-running timeout reports
        // it.
        if (!hasError && receivedFirstResponse) {
            ReplyRepository.responseFlow.emit(ReplyEvent.Completion)
        }
    } catch (e: CancellationException) {
        // 被取消时不需要处理
    }
}
