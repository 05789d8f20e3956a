package com.drateto.chat.db

import java.util.Comparator

// Orders memories by lastUpdated, newest first.
class DatabaseHelperExecuteMemoryMergeComparator : Comparator<DbContactMemory> {
    /**
     * The strings compare lexicographically, so this is newest-first only when all lastUpdated
     * values share one fixed-width format.
     */
    override fun compare(left: DbContactMemory, right: DbContactMemory) = compareValues(right.lastUpdated, left.lastUpdated)
}
