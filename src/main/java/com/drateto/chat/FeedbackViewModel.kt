/*
 * Keeps the feedback form's state in one StateFlow that the UI observes and changes through the
 * update methods and submitFeedback. Each edit swaps in a copy of the whole state and clears any
 * message. submitFeedback marks the state as submitting and passes the current draft to the
 * repository. It then records an error or resets the form, depending on the result.
 */
package com.drateto.chat

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class FeedbackViewModel(
    private val repository: FeedbackRepository,
) : ViewModel() {

    private val _uiState = MutableStateFlow(FeedbackUiState())
    val uiState: StateFlow<FeedbackUiState> = _uiState.asStateFlow()

    /**
     * Like the other update methods, this changes one draft field and drops both messages, so old
     * text disappears once the user edits.
     */
    fun updateFeedbackType(value: String) {
        _uiState.value = _uiState.value.copy(
            draft = _uiState.value.draft.copy(feedbackType = value),
            errorMessage = null,
            successMessage = null,
        )
    }

    fun updateContent(value: String) {
        _uiState.value = _uiState.value.copy(
            draft = _uiState.value.draft.copy(content = value),
            errorMessage = null,
            successMessage = null,
        )
    }

    fun updateContact(value: String) {
        _uiState.value = _uiState.value.copy(
            draft = _uiState.value.draft.copy(contact = value),
            errorMessage = null,
            successMessage = null,
        )
    }

    fun updateAllowContact(value: Boolean) {
        _uiState.value = _uiState.value.copy(
            draft = _uiState.value.draft.copy(allowContact = value),
            errorMessage = null,
            successMessage = null,
        )
    }

    fun submitFeedback() {
        // Ignores a second call while an earlier submission is still in progress.
        if (_uiState.value.isSubmitting) return

        viewModelScope.launch {
            _uiState.value = _uiState.value.copy(
                isSubmitting = true,
                errorMessage = null,
                successMessage = null,
            )

            // The draft is read after the submitting flag is set. A validation error or a failure
            // keeps the draft, so the user can retry.
            when (val result = repository.submitFeedback(_uiState.value.draft)) {
                is FeedbackSubmitResult.ValidationError -> {
                    _uiState.value = _uiState.value.copy(
                        isSubmitting = false,
                        errorMessage = result.message,
                    )
                }
                is FeedbackSubmitResult.Failure -> {
                    _uiState.value = _uiState.value.copy(
                        isSubmitting = false,
                        errorMessage = result.message,
                    )
                }
                is FeedbackSubmitResult.Success -> {
                    // On success the form starts a fresh draft but keeps allowContact. For
                    // example, a user who ticked it stays ticked for the next report. Edits made
                    // during the submission are dropped.
                    _uiState.value = FeedbackUiState(
                        draft = FeedbackDraft(allowContact = _uiState.value.draft.allowContact),
                        isSubmitting = false,
                        successMessage = "反馈已提交，感谢你的帮助",
                    )
                }
            }
        }
    }

    fun clearMessages() {
        _uiState.value = _uiState.value.copy(
            errorMessage = null,
            successMessage = null,
        )
    }
}
