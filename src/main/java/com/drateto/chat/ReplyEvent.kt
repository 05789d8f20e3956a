/*
 * Sealed hierarchy of events a reply stream can emit, so a when expression over them can be
 * exhaustive.
 */
package com.drateto.chat

sealed class ReplyEvent {
    data class Start(
        val isAppend: Boolean = false,
        val isRetry: Boolean = false,
        val preserveExistingContent: Boolean = false,
    ) : ReplyEvent()

    data class Data(val model: ReplyModel) : ReplyEvent()
    data class Error(val error: Throwable) : ReplyEvent()
    data class Retry(val message: String) : ReplyEvent()
    object Completion : ReplyEvent()
}
