/*
 * Emits one bold Text "确认退出" (confirm exit) whose colour comes from a packed Long value.
 */
package com.drateto.chat

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight

internal object SettingsActivityLambda8 {
    @Composable
    operator fun invoke(
        textButtonScope: RowScope,
    ) {
        // Color(Long) reads the value as 0xAARRGGBB, so its top byte sets alpha.
        Text(text = "确认退出", color = Color(4294913365), fontWeight = FontWeight.Bold)
    }
}
