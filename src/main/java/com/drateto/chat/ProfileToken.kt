/*
 * Pairs text with an optional field key, private to this file.
 */
package com.drateto.chat

private data class ProfileToken(
    val text: String,
    val fieldKey: String? = null
)
