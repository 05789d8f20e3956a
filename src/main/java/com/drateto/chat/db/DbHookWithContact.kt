/*
 * Repeats every DbContactMemoryHook field in the same order and adds contactName right after
 * contactId.
 */
package com.drateto.chat.db

data class DbHookWithContact(
    val id: String,
    val contactId: String,
    val contactName: String,
    val hookContent: String,
    val triggerTime: String? = null,
    val suggestedReply: String? = null,
    val createdAt: String,
    val isNew: Boolean = false,
    val isNotified: Boolean = false
)
