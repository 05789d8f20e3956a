/*
 * Immutable snapshot of the feedback form's draft, progress flag and messages.
 */
package com.drateto.chat

data class FeedbackUiState(
    val draft: FeedbackDraft = FeedbackDraft(),
    val isSubmitting: Boolean = false,
    val errorMessage: String? = null,
    val successMessage: String? = null,
)
