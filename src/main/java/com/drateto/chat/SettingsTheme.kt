/*
 * Builds a Material 3 dark scheme: appPrimaryPurple as primary, sheetBackground for both
 * background and surface, and cardBackground for surfaceVariant; the remaining roles keep
 * darkColorScheme defaults.
 */
package com.drateto.chat

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/** The app's dark theme, around every setContent and ComposeView. */
@Composable
fun SettingsTheme(content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = darkColorScheme(
            primary = Color.appPrimaryPurple,
            background = Color.sheetBackground,
            surface = Color.sheetBackground,
            surfaceVariant = Color.cardBackground,
        ),
        content = content
    )
}
