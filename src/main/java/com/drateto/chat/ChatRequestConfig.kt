package com.drateto.chat

/**
 * 聊天请求配置
 * 用于控制 API 请求的各项参数
 */
data class ChatRequestConfig(
    /**
     * 最大返回 token 数量
     * 默认: 2048
     * 说明: 控制 AI 回复的最大长度
     */
    val maxTokens: Int = 2048,
    
    /**
     * 采样温度,控制随机性
     * 默认: 0.7
     * 说明: 值越高越随机,值越低越确定
     */
    val temperature: Float = 0.7f,
    
    /**
     * 核采样阈值
     * 默认: 0.9
     */
    val topP: Float = 0.9f,
    
    /**
     * 是否使用流式返回
     * 默认: false
     * 说明: true 为流式,false 为非流式
     */
    val stream: Boolean = false,
    
    /**
     * 频率惩罚
     * 默认: 0.0
     */
    val frequencyPenalty: Float = 0.0f,
    
    /**
     * 存在惩罚
     * 默认: 0.0
     */
    val presencePenalty: Float = 0.0f,
    
    /**
     * 是否启用 JSON 模式
     * 默认: false
     * 说明: 强制模型返回 JSON 格式
     */
    val enableJsonMode: Boolean = false,
    
    /**
     * 是否启用深度思考模式
     * 默认: false
     */
    val enableDeepThinking: Boolean = false
) {
    /**
     * Each preset changes one field and keeps every other field at its default. deepThinking()
     * passes false, so it holds the same values as default(). Because this is a data class, it
     * also compares equal to default().
     */
    companion object {
        /**
         * 默认配置 - 无深度思考,无JSON模式
         */
        fun default() = ChatRequestConfig()
        
        /**
         * 流式输出配置 - 适合聊天场景
         */
        fun streaming() = ChatRequestConfig(
            stream = true
        )
        
        /**
         * 创意模式 - 更随机、更有创意
         */
        fun creative() = ChatRequestConfig(
            temperature = 1.2f
        )
        
        /**
         * 确定模式 - 更准确、更稳定
         */
        fun deterministic() = ChatRequestConfig(
            temperature = 0.2f
        )
        
        /**
         * JSON 输出配置 - 用于结构化数据
         */
        fun jsonMode() = ChatRequestConfig(
            enableJsonMode = true
        )
        
        /**
         * 深度思考配置 - 当前未开启深度思考
         */
        fun deepThinking() = ChatRequestConfig(
            enableDeepThinking = false
        )
    }
}
