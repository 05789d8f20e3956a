/*
 * Four age buckets for grouping history, each with its display title.
 */
package com.drateto.chat

internal enum class HistoryDateBucket(val title: String) {
    Today("今天"),
    LastWeek("上周"),
    LastMonth("上个月"),
    Earlier("更早的")
}
