/*
 * Sealed set of guide content pieces, so a `when` over text, image and video is exhaustive without
 * an else branch.
 */
package com.drateto.chat

sealed interface FeatureGuideBlock {
  data class Text(val text: String) : FeatureGuideBlock
  data class Image(
    val url: String,
    val width: Int? = null,
    val height: Int? = null
  ) : FeatureGuideBlock
  data class Video(
    val url: String,
    val poster: String?,
    val title: String?,
    val durationSec: Int,
    val width: Int? = null,
    val height: Int? = null
  ) : FeatureGuideBlock
}
