/*
 * Pairs one date bucket with the history records listed under it.
 */
package com.drateto.chat

internal data class HistorySection(
    val bucket: HistoryDateBucket,
    val records: List<HistoryRecord>
)
