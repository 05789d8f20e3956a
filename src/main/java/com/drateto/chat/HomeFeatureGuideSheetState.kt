/*
 * Feature guide summaries plus the index of the guide shown first.
 */
package com.drateto.chat

internal data class HomeFeatureGuideSheetState(
    val guides: List<FeatureGuideSummary>,
    val initialIndex: Int,
)
