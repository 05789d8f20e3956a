/*
 * Error reply with a message, a numeric code defaulting to 0, and an "error" tag.
 */
package com.drateto.chat

data class ErrorModel(
    val message: String,
    val code: Int = 0,
    val type: String = "error"
) : ReplyModel
