/*
 * Renders a guide's action label as white semibold padded text, and shows a fixed fallback label
 * when no usable label exists.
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

@Composable
private fun FeaturePromoLabel(guide: FeatureGuideSummary) {
    Text(
        text = guide.action?.label?.takeIf { it.isNotBlank() } ?: "查看介绍",
        modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp),
        color = Color.White,
        fontWeight = FontWeight.SemiBold,
        style = MaterialTheme.typography.labelMedium,
    )
}
