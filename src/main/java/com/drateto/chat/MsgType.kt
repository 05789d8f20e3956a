package com.drateto.chat

/**
 * Declaration order fixes ordinal values, so reordering changes ordinal() and comparisons.
 */
enum class MsgType {
    TEXT,    // 普通文字
    IMAGE,   // 图片
    VOICE,   // 语音
    CARD,    // 卡片
    TIME,    // 时间分隔
    SYSTEM,  // 系统消息
    UNKNOWN, // 无法识别
}
