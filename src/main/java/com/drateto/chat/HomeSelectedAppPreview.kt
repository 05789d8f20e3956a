package com.drateto.chat

import android.graphics.drawable.Drawable

/**
 * Equality includes icon, compared through Drawable's own equals.
 */
internal data class HomeSelectedAppPreview(
    val label: String,
    val icon: Drawable
)
