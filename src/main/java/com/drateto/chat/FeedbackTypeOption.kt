/*
 * Describes one feedback category: a value plus a label, description and Compose vector icon for
 * display.
 */
package com.drateto.chat

import androidx.compose.ui.graphics.vector.ImageVector

data class FeedbackTypeOption(
    val value: String,
    val label: String,
    val description: String,
    val icon: ImageVector,
)
