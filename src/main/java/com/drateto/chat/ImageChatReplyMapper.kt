package com.drateto.chat

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * ImageChatReplyMapper - 图像聊天回复映射器
 * 
 * 目的：
 * 将图像聊天的 JSON 行流转换为 ReplyModel 流
 * 
 * 设计：
 * - 输入：JSON 字符串流
 * - 输出：Flow<ReplyModel>，无法解析或无法识别的行被跳过
 * - 职责：将每个JSON转换为对应的ReplyModel子类型
 * 
 * @param source JSON 字符串流
 */
class ImageChatReplyMapper(
    private val source: Flow<String>
) : Flow<ReplyModel> {
    
    /**
     * Each collect re-collects source; lines that fail to parse or match no known type are dropped
     * without error.
     */
    override suspend fun collect(collector: FlowCollector<ReplyModel>) {
        source.collect(ImageChatReplyCollector(collector))
    }
}
