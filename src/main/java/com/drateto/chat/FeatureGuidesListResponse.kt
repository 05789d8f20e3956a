/*
 * One page of guide summaries. nextCursor is nullable, and hasMore is a separate non-null flag.
 */
package com.drateto.chat

data class FeatureGuidesListResponse(
    val items: List<FeatureGuideSummary>,
    val nextCursor: String?,
    val hasMore: Boolean
)
