/*
 * Holds one reply choice: its label, reply text, scenario and next move.
 */
package com.drateto.chat

data class HomeHistoryOption(
    val label: String,
    val reply: String,
    val scenario: String,
    val nextMove: String
)
