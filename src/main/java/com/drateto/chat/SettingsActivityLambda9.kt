/*
 * Emits one Text "取消" (cancel) tinted with the shared SettingsSecondaryTextColor.
 */
package com.drateto.chat

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object SettingsActivityLambda9 {
    @Composable
    operator fun invoke(
        textButtonScope: RowScope,
    ) {
        // Keeps Text's default size and weight, unlike the bold confirm label.
        Text(text = "取消", color = SettingsSecondaryTextColor)
    }
}
