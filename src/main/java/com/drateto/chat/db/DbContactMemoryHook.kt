/*
 * Holds one hook for a contact, with string times, an optional trigger and reply, and both flags
 * false by default.
 */
package com.drateto.chat.db

data class DbContactMemoryHook(
    val id: String,
    val contactId: String,
    val hookContent: String,
    val triggerTime: String? = null,
    val suggestedReply: String? = null,
    val createdAt: String,
    val isNew: Boolean = false,
    val isNotified: Boolean = false
)
