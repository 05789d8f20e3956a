package com.drateto.chat

/**
 * One-shot preview payload, keyed by a requestId so that only the matching
 * request can read or consume it.
 */
object ReplyPreviewStore {
    data class Preview(
        val requestId: Long,
        val contactName: String,
        val conversationSummary: String = "",
        val analysis: AnalysisModel?,
        val options: List<OptionModel>,
        val selectedOptionIndex: Int?,
    )

    private var preview: Preview? = null

    @Synchronized
    fun put(value: Preview) {
        // Single slot: a new put replaces any earlier preview, so older requestIds then get null
        // from peek and consume.
        preview = value
    }

    /** Non-destructive lookup. */
    @Synchronized
    fun peek(requestId: Long): Preview? {
        val current = preview
        return if (current?.requestId == requestId) current else null
    }

    @Synchronized
    fun consume(requestId: Long): Preview? {
        val current = preview ?: return null
        // A mismatched id leaves the stored preview in place.
        return if (current.requestId == requestId) {
            preview = null
            current
        } else {
            null
        }
    }
}
