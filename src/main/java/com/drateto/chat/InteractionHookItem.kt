package com.drateto.chat

/**
 * Private, so it is visible only inside this file; isOverdue and isNew default to false.
 */
private data class InteractionHookItem(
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
