package com.drateto.chat.db

/**
 * Memories and hooks may be empty.
 */
internal data class SampleData(
    val name: String,
    val nickname: String,
    val relationship: String,
    val socialGoal: String,
    val memories: List<String>,
    val hooks: List<String>
)
