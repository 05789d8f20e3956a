package com.drateto.chat

/**
 * isOverdue and isNew default to false.
 */
internal data class InteractionHookItem(
    val id: String,
    val contactId: String,
    val contactName: String,
    val title: String,
    val description: String,
    val triggerTime: String,
    val suggestedReply: String?,
    val isExpired: Boolean,
    val isOverdue: Boolean = false,
    val isNew: Boolean = false
)
