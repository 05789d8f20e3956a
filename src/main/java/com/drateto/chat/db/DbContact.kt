/*
 * Immutable contact profile: contactId, name, createdAt and updatedAt are required, every other
 * text field defaults to null, and both counts default to zero.
 */
package com.drateto.chat.db

/**
 * Age, birthday and every time field are plain strings, not typed numbers or dates.
 */
data class DbContact(
    val contactId: String,
    val name: String,
    val nickname: String? = null,
    val gender: String? = null,
    val age: String? = null,
    val birthday: String? = null,
    val zodiac: String? = null,
    val mbti: String? = null,
    val occupation: String? = null,
    val city: String? = null,
    val acquaintanceYear: String? = null,
    val relationship: String? = null,
    val socialGoal: String? = null,
    val lastChatTime: String? = null,
    val chatCount: Int = 0,
    val createdAt: String,
    val updatedAt: String,
    val memoryCount: Int = 0,
    val memoryTaskStatus: String? = null,
    val memoryTaskId: String? = null,
    val memoryLastUpdatedTime: String? = null,
    val pendingMemoryHistory: String? = null
)
