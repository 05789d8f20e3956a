package com.drateto.chat

// 选项模型
data class OptionModel(
    val type: String = "options",
    val label: String,
    val reply: String,
    val scenario: String,
    val nextMove: String,
    val tactics: String = "" // 战术名称
) : ReplyModel
