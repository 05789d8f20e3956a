/*
 * Pairs a mode string with an ordered list of content blocks.
 */
package com.drateto.chat

data class FeatureGuideDetail(
  val mode: String,
  val blocks: List<FeatureGuideBlock>
)
