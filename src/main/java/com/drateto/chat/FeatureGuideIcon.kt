/*
 * Describes an icon by a required type plus optional key, URL and colour strings.
 */
package com.drateto.chat

data class FeatureGuideIcon(
  val type: String,
  val key: String?,
  val url: String?,
  val tintColor: String?,
  val backgroundColor: String?
)
