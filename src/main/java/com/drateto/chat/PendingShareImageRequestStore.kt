/*
 * Keeps at most one pending shared-image request in memory. A new put replaces the older entry,
 * and lookups return it only when the requestId matches.
 */
package com.drateto.chat

internal object PendingShareImageRequestStore {
    data class Pending(
        val requestId: Long,
        val imageBase64: String,
        val userMessage: String,
        val contactName: String
    )

    private var pending: Pending? = null

    @Synchronized
    fun put(value: Pending) {
        pending = value
    }

    @Synchronized
    fun peek(requestId: Long): Pending? {
        val cur = pending
        if (cur == null || cur.requestId != requestId) return null
        return cur
    }

    @Synchronized
    fun consume(requestId: Long): Pending? {
        val cur = pending ?: return null
        if (cur.requestId != requestId) return null
        // Clearing here makes consume one-shot: a second call with the same id returns null, while
        // peek leaves the entry in place.
        pending = null
        return cur
    }

    @Synchronized
    fun clear() {
        pending = null
    }
}
