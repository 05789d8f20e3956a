package com.drateto.chat.db

/**
 * Private, so visible only in this file; memories and hooks may be empty.
 */
private data class SampleData(
    val name: String,
    val nickname: String,
    val relationship: String,
    val socialGoal: String,
    val memories: List<String>,
    val hooks: List<String>
)
