/*
 * Summarises media with a video flag, a video count and an optional cover type string.
 */
package com.drateto.chat

data class FeatureGuideMediaSummary(
  val hasVideo: Boolean,
  val videoCount: Int,
  val coverType: String?
)
