/*
 * Holds one parsed chat message and its optional quoted text.
 */
package com.drateto.chat

data class WeChatMessage(
    val type: MsgType,
    val role: String,
    val sender: String,
    val content: String,
    val quote: String? = null
)
