/*
 * Holds counts from one analysis run: chats analysed, new memory records, follow-up reminders.
 */
package com.drateto.chat.db

data class ValueConversionStats(
    val analyzedChatsCount: Int, // 分析的对话数
    val newMemoriesCount: Int, // 新增的档案数
    val smartRemindersCount: Int // 创建的跟进提醒数
)
