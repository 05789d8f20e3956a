/*
 * Shows a guide's tag as a small padded label in a light tint.
 */
package com.drateto.chat

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

@Composable
internal fun HomeArchivedFeatureTag(
    guide: FeatureGuideSummary,
) {
    Text(
        text = guide.tag ?: "\u5F80\u671F\u529F\u80FD",
        modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp),
        color = Color(0xFFD4DAE5),
        style = MaterialTheme.typography.labelMedium,
    )
}
