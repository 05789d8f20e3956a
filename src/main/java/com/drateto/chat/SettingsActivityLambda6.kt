/*
 * Emits one Text showing "5分钟" (5 minutes) through an invoke operator that takes a RowScope.
 */
package com.drateto.chat

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

internal object SettingsActivityLambda6 {
    @Composable
    operator fun invoke(
        outlinedButtonScope: RowScope,
    ) {
        // Same 10 sp, single-line styling as the other duration labels, so overflow clips.
        Text(text = "5分钟", fontSize = 10.sp, maxLines = 1)
    }
}
