package com.drateto.chat

import android.graphics.drawable.Drawable

/**
 * A selected app as the settings preview shows it.
 */
internal data class SelectedAppPreview(
    val packageName: String,
    val label: String,
    val icon: Drawable
)
