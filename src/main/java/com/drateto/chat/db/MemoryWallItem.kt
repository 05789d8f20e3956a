/*
 * Holds one item's id, contact name and text; isReminder defaults to false.
 */
package com.drateto.chat.db

data class MemoryWallItem(
    val id: String,
    val contactName: String,
    val content: String,
    val isReminder: Boolean = false
)
