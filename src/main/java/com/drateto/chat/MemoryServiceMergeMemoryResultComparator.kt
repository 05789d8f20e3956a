/*
 * Orders contact memories by lastUpdated in descending order, newest first, by passing the
 * arguments to compareValues in reverse.
 */
package com.drateto.chat

import com.drateto.chat.db.DbContactMemory
import kotlin.comparisons.compareValues

class MemoryServiceMergeMemoryResultComparator : Comparator<DbContactMemory> {
    override fun compare(a: DbContactMemory, b: DbContactMemory): Int {
        return compareValues(b.lastUpdated, a.lastUpdated)
    }
}
