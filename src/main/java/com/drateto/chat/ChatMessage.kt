/*
 * Immutable value pairing a role string with message content.
 */
package com.drateto.chat

data class ChatMessage(
    val role: String,
    val content: String
)
