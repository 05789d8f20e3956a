/*
 * Holds a title, body content and tip text, all required and non-null.
 */
package com.drateto.chat

data class ExternalPaymentNotice(
    val title: String,
    val content: String,
    val tipText: String,
)
