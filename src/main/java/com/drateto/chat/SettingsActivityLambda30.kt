/*
 * Emits a single Text reading "一键添加联系人和联系人记忆" (one-tap add contacts and contact memories).
 */
package com.drateto.chat

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object SettingsActivityLambda30 {
    @Composable
    operator fun invoke(
        buttonScope: RowScope,
    ) {
        // Default style with no maxLines, so this longer label can wrap.
        Text(text = "一键添加联系人和联系人记忆")
    }
}
