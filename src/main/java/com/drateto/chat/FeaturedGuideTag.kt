/*
 * Draws a tag string as padded label-medium text in HomeVipPillColor, styled the same as
 * FeatureGuideDetailTag.
 */
package com.drateto.chat

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
private fun FeaturedGuideTag(tag: String) {
    // Text, padding and color come straight from the arguments and constants, with no fallback.
    Text(
        text = tag,
        modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp),
        color = HomeVipPillColor,
        style = MaterialTheme.typography.labelMedium,
    )
}
