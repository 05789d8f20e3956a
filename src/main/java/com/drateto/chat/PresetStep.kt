/*
 * Describes one numbered preset step with its text, icon name and display color.
 */
package com.drateto.chat

import androidx.compose.ui.graphics.Color

data class PresetStep(
    val step: Int,
    val text: String,
    val iconName: String,
    val color: Color
)
