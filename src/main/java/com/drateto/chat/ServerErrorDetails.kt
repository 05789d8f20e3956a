package com.drateto.chat

/**
 * Both fields default to null, so either may be absent.
 */
data class ServerErrorDetails(
    val title: String? = null,
    val message: String? = null
)
