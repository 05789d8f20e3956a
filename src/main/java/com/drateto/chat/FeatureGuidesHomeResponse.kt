/*
 * Bundles featured and recent guide summaries, with at most one nullable archived featured guide.
 */
package com.drateto.chat

data class FeatureGuidesHomeResponse(
    val featured: List<FeatureGuideSummary>,
    val archivedFeatured: FeatureGuideSummary?,
    val recent: List<FeatureGuideSummary>,
    val hasMore: Boolean
)
