package com.drateto.chat

import android.graphics.drawable.Drawable

/**
 * Private, so only code in this file can create it.
 */
private data class SelectedAppPreview(
    val packageName: String,
    val label: String,
    val icon: Drawable
)
