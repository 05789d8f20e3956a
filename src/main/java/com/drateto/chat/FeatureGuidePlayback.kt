/*
 * Holds two playback switches, auto play and auto advance, both required with no defaults.
 */
package com.drateto.chat

data class FeatureGuidePlayback(
  val autoPlay: Boolean,
  val autoAdvance: Boolean
)
