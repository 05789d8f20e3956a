/*
 * Pairs a display label with an optional image resource id.
 */
package com.drateto.chat

internal data class GuideAvatar(val label: String, val imageResId: Int? = null)
