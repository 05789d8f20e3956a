package com.drateto.chat

/** What submitting feedback came to: sent, refused before sending, or failed. */
sealed class FeedbackSubmitResult {
    object Success : FeedbackSubmitResult()
    data class ValidationError(val message: String) : FeedbackSubmitResult()
    data class Failure(val message: String) : FeedbackSubmitResult()
}
