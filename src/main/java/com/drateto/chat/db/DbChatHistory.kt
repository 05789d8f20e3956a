/*
 * Immutable data holder; only imageUri, ocrContent, analysis and reply may be null.
 */
package com.drateto.chat.db

data class DbChatHistory(
    val id: Long,
    val contactId: String,
    val imageUri: String?,
    val ocrContent: String?,
    val analysis: String?,
    val reply: String?,
    val createdAt: String
)
