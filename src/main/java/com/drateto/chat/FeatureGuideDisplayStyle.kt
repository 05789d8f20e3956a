/*
 * Holds two nullable style strings, one for home and one for detail.
 */
package com.drateto.chat

data class FeatureGuideDisplayStyle(
  val home: String?,
  val detail: String?
)
