/*
 * Routes vision-understanding events. Results go into refs and loading text owned by the caller,
 * while a non-chat detection is answered at once through ReplyRepository.
 */
package com.drateto.chat

import androidx.compose.runtime.MutableState
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.FlowCollector

/**
 * 视觉理解事件收集器
 * 统一处理检测、思考、对话与完成事件
 */
internal class VisionEventCollector(
    private val isChatPage: Ref.BooleanRef,
    private val conversationResult: Ref.ObjectRef<ModelApiClient.ScreenshotAnalysisResult?>,
    private val analyzingLoadingText: MutableState<String>
) : FlowCollector<VisionUnderstandingEvent> {
    /**
     * 收集并处理视觉事件
     */
    override suspend fun emit(value: VisionUnderstandingEvent) {
        when (value) {
            is VisionUnderstandingEvent.Detect -> {
                // The verdict is stored for the caller. Only a non-chat page emits a data event
                // with isChatPage false, followed by Completion.
                isChatPage.element = value.isChatPage
                if (isChatPage.element) {
                    return
                }
                ReplyRepository.responseFlow.emit(ReplyEvent.Data(DetectModel(isChatPage = false)))
                ReplyRepository.responseFlow.emit(ReplyEvent.Completion)
            }
            is VisionUnderstandingEvent.Thinking -> {
                // Blank thinking content is skipped, so the loading text keeps its last value.
                if (value.content.isNotBlank()) {
                    analyzingLoadingText.value = value.content
                }
            }
            is VisionUnderstandingEvent.Conversation -> {
                // Each Conversation event overwrites the ref, so the last result wins.
                conversationResult.element = value.result
            }
            VisionUnderstandingEvent.Done -> {}
        }
    }
}
