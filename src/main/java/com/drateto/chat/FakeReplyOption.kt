/*
 * Module-internal pair of a reply text and its next-move text.
 */
package com.drateto.chat

internal data class FakeReplyOption(
    val reply: String,
    val nextMove: String,
)
