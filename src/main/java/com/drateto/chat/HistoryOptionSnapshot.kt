package com.drateto.chat

/**
 * Private to this file; all four fields are required, with no defaults.
 */
private data class HistoryOptionSnapshot(
    val label: String,
    val reply: String,
    val scenario: String,
    val nextMove: String
)
