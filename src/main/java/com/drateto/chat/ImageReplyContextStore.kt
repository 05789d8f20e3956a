/*
 * Keeps at most one pending image-reply context in a process-wide singleton, keyed by request id.
 * Calling put replaces any earlier entry, peek reads the entry only when the id matches, and
 * consume also clears it, so a second consume returns null.
 */
package com.drateto.chat

object ImageReplyContextStore {
    data class Pending(
        val requestId: Long,
        val imageUri: String,
        val saveToHistory: Boolean
    )

    private var pending: Pending? = null

    @Synchronized
    fun put(requestId: Long, imageUri: String, saveToHistory: Boolean) {
        pending = Pending(
            requestId = requestId,
            imageUri = imageUri,
            saveToHistory = saveToHistory
        )
    }

    @Synchronized
    fun peek(requestId: Long): Pending? {
        return pending?.takeIf { it.requestId == requestId }
    }

    /**
     * Because the method is synchronized, the check and the clear happen atomically.
     */
    @Synchronized
    fun consume(requestId: Long): Pending? {
        val value = pending?.takeIf { it.requestId == requestId }
        // When the id does not match, the stored entry stays in place for its own request.
        if (value != null) {
            pending = null
        }
        return value
    }
}
