package com.drateto.chat

/**
 * 视理解过程事件流：
 *  - Thinking：模型在思考的增量文本
 *  - Conversation：当前屏幕解析后的会话结构
 *  - Done：本轮视理解完成
 *  - Detect：判定截图是否属于聊天界面
 */
sealed interface VisionUnderstandingEvent {
    data class Thinking(val content: String) : VisionUnderstandingEvent
    data class Conversation(val result: ModelApiClient.ScreenshotAnalysisResult) : VisionUnderstandingEvent
    data class Detect(val isChatPage: Boolean) : VisionUnderstandingEvent
    /**
     * A single shared object, since the end of a round carries no data.
     */
    object Done : VisionUnderstandingEvent

    companion object {
        /** Parses one vision stream line; null for a line that maps to no event. */
        suspend fun fromStreamChunk(chunk: String): VisionUnderstandingEvent? {
            var event: VisionUnderstandingEvent? = null
            VisionUnderstandingFlowCollector { event = it }.emit(chunk)
            return event
        }
    }
}
