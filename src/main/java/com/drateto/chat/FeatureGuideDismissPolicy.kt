/*
 * Wraps one nullable mode string, which callers must pass even when null.
 */
package com.drateto.chat

data class FeatureGuideDismissPolicy(
  val mode: String?
)
