/*
 * One queue entry keyed by a string id, with text, icon name and color.
 */
package com.drateto.chat

import androidx.compose.ui.graphics.Color

data class QueueStepItem(
    val id: String,
    val text: String,
    val iconName: String,
    val color: Color
)
