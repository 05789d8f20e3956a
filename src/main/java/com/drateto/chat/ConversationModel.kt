/*
 * Reply payload carrying a contact name and a conversation summary, with the type tag
 * "conversation" by default.
 */
package com.drateto.chat

data class ConversationModel(
    val contactName: String,
    val conversationSummary: String,
    val type: String = "conversation"
) : ReplyModel
