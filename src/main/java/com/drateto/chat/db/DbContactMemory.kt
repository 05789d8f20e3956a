/*
 * Immutable memory entry tied to a contact; isNew defaults to false.
 */
package com.drateto.chat.db

data class DbContactMemory(
    val id: String,
    val contactId: String,
    val content: String,
    val lastUpdated: String,
    val isNew: Boolean = false // 标记是否是新增的记忆
)
