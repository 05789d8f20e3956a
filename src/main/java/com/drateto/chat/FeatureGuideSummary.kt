/*
 * Holds one feature guide's display data as an immutable value. Only id, type, title and summary
 * must be non-null, and every other field except targetPlatforms may be null.
 */
package com.drateto.chat

/**
 * Callers must pass tag, coverImage, icon, action, displayStyle and mediaSummary explicitly, even
 * as null, because these have no defaults. targetPlatforms defaults to an empty list, not null.
 */
data class FeatureGuideSummary(
    val id: String,
    val type: String,
    val status: String? = null,
    val priority: String? = null,
    val title: String,
    val summary: String,
    val tag: String?,
    val coverImage: String?,
    val icon: FeatureGuideIcon?,
    val action: FeatureGuideAction?,
    val displayStyle: FeatureGuideDisplayStyle?,
    val mediaSummary: FeatureGuideMediaSummary?,
    val displayScope: String? = null,
    val sortOrder: Int? = null,
    val publishedAt: String? = null,
    val targetPlatforms: List<String> = emptyList(),
    val minVersionCode: Int? = null,
    val maxVersionCode: Int? = null,
    val startAt: String? = null,
    val endAt: String? = null,
    val dismissPolicy: FeatureGuideDismissPolicy? = null
)
