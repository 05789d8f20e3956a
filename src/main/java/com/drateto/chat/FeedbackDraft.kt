/*
 * Feedback form fields; every field defaults, so an empty draft still allows contact.
 */
package com.drateto.chat

data class FeedbackDraft(
    val feedbackType: String = "",
    val content: String = "",
    val contact: String = "",
    val allowContact: Boolean = true,
    val screenshotBase64: String = ""
)
