/*
 * Module-internal value pairing analysis and taboo text and a boolean signal with reply options.
 */
package com.drateto.chat

internal data class FakeGuidePayload(
    val analysis: String,
    val taboo: String,
    val signal: Boolean,
    val options: List<FakeReplyOption>,
)
