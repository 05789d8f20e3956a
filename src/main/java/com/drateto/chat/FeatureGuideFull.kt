/*
 * Bundles a required summary with optional detail and playback settings, either of which may be
 * null.
 */
package com.drateto.chat

data class FeatureGuideFull(
  val summary: FeatureGuideSummary,
  val detail: FeatureGuideDetail?,
  val playback: FeatureGuidePlayback?
)
