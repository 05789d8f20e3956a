/*
 * Draws a notice action's label as white, semibold, medium-label text.
 */
package com.drateto.chat

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

private class NoticeActionLabelText(
    private val action: HomeNoticeAction
) {
    @Composable
    operator fun invoke() {
        // The padding sits on the Text itself, so anything that wraps it around content grows by
        // 32dp in width and 12dp in height around the label.
        Text(
            text = action.label,
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 6.dp),
            color = Color.White,
            fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.labelMedium
        )
    }
}
