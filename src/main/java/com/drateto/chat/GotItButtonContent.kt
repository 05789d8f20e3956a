/*
 * Draws a bold text label in the theme color for use as button content; the RowScope argument is
 * accepted but unused.
 */
package com.drateto.chat

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight

internal class GotItButtonContent(private val themeColor: Color) {

    @Composable
    operator fun invoke(textButton: RowScope) {
        Text(text = "知道了", color = themeColor, fontWeight = FontWeight.Bold)
    }

}
