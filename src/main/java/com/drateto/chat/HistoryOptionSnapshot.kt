package com.drateto.chat

/**
 * All four fields are required, with no defaults.
 */
internal data class HistoryOptionSnapshot(
    val label: String,
    val reply: String,
    val scenario: String,
    val nextMove: String
)
