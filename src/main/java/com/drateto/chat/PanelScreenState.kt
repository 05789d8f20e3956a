package com.drateto.chat

// 面板内部状态机
enum class PanelScreenState {
    /**
     * Steps one panel goes through, from analysis through OCR review to streaming replies.
     */
    SCREENSHOT_ANALYZING, // 截图后正在分析
    OCR_VERIFICATION,     // 显示文本供用户核对
    STREAMING_REPLIES     // 正在生成回复
}
