package com.drateto.chat

import android.graphics.drawable.Drawable

/**
 * Private to this file. Equality includes icon, compared through Drawable's own equals.
 */
private data class HomeSelectedAppPreview(
    val label: String,
    val icon: Drawable
)
