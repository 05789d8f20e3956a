/*
 * Renders a permission button's caption in the theme's labelMedium style at semibold weight, so
 * every caller gets the same typography.
 */
package com.drateto.chat

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

@Composable
private fun PermissionButtonLabel(buttonText: String) {
    Text(
        text = buttonText,
        style = MaterialTheme.typography.labelMedium,
        fontWeight = FontWeight.SemiBold
    )
}
