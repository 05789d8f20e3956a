/*
 * Shows a notice action's label inside a row slot, in the secondary settings text colour and
 * medium weight.
 */
package com.drateto.chat

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

private class NoticeActionSecondaryLabel(
    private val action: HomeNoticeAction
) {
    @Composable
    operator fun invoke(scope: RowScope) {
        // No padding is applied here, so spacing comes entirely from the enclosing row.
        Text(
            text = action.label,
            color = HomeSettingsSecondaryText,
            fontWeight = FontWeight.Medium,
            style = MaterialTheme.typography.labelMedium
        )
    }
}
