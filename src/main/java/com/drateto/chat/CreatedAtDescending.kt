/*
 * Sorts history records newest first by comparing createdAt with the arguments swapped.
 */
package com.drateto.chat

internal class CreatedAtDescending : Comparator<UnifiedHistoryRecord> {
    override fun compare(a: UnifiedHistoryRecord, b: UnifiedHistoryRecord): Int {
        return compareValues(b.createdAt, a.createdAt)
    }
}
